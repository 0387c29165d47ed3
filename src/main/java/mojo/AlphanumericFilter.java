/*
 * Rejects a whole insertion by returning an empty replacement when any character lies outside
 * ASCII letters, digits, space and . , * + -, and otherwise keeps the text as typed.
 */
package mojo;

import android.text.InputFilter;
import android.text.Spanned;

public final class AlphanumericFilter implements InputFilter {
   @Override
   public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      int len = end - start;
      if(len == 0) {
         // A null result keeps the source unchanged, which also covers deletions where the range
         // is empty.
         return null;
      } else {
         for(int i = 0; i < len; ++i) {
            char c = source.charAt(start + i);
            boolean isAlphaNum = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9';
            if(!isAlphaNum && " .,*+-".indexOf(c) == -1) {
               return "";
            }
         }

         return null;
      }
   }
}
