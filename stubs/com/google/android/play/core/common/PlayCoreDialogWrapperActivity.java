// Stand-in for Play Core / in-app review (names as the app uses them).
package com.google.android.play.core.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

/** The review dialog: with no store to review in, it closes at once and reports back. */
public final class PlayCoreDialogWrapperActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ResultReceiver receiver = getIntent().getParcelableExtra("result_receiver");
      if (receiver != null) {
         receiver.send(0, new Bundle());
      }
      finish();
   }
}
