/*
 * Shows a single-line text prompt and posts the result through GameApp.postEvent. run builds an
 * AlertDialog around an EditText limited by the shared AlphanumericFilter and, when maxLength is
 * positive, a length filter. Both buttons report back to onClick.
 */
package mojo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

public final class TextInputDialog extends Dialog implements Runnable, DialogInterface.OnClickListener {
   public EditText input;
   public static AlphanumericFilter filter;
   public int maxLength;
   public String initialText;
   public String title;
   public String message;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // which -1 is the positive button, which sends 0 with the typed text; -2 is the negative
      // button, which sends 1 with null.
      GameApp.postEvent(this, which == -2?1:0, which == -1?this.input.getText().toString():null);
   }

   @Override
   public final void run() {
      // One filter instance is created on first use and shared by every dialog.
      if(filter == null) {
         filter = new AlphanumericFilter();
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(Platform.activity);
      builder.setTitle(this.title);
      if(this.message != null) {
         builder.setMessage(this.message);
      }

      this.input = new EditText(Platform.activity);
      this.input.setSingleLine(true);
      this.input.setSelectAllOnFocus(true);
      InputFilter[] filters;
      if(this.maxLength > 0) {
         filters = new InputFilter[]{filter, new InputFilter.LengthFilter(this.maxLength)};
      } else {
         filters = new InputFilter[]{filter};
      }

      this.input.setFilters(filters);
      if(this.initialText != null) {
         this.input.setText(this.initialText);
      }

      builder.setView(this.input);
      builder.setPositiveButton(Base.NLS("OK"), this);
      builder.setNegativeButton(Base.NLS("CANCEL"), this);
      builder.show();
   }
}
