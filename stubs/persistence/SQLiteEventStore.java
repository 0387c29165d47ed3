// Stand-in for Google DataTransport (names as the app uses them).
package persistence;

import android.database.Cursor;

public final class SQLiteEventStore {
   /** Applies the function to the cursor and always closes it. */
   public static Object tryWithCursor(Cursor cursor, DbFunction function) {
      try {
         return function.apply(cursor);
      } finally {
         cursor.close();
      }
   }
}
