/*
 * Tests AlphanumericFilter.filter: a null result keeps the source range, and an empty string drops
 * it when it holds a rejected character.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlphanumericFilterTest {
   @Test
   public void keepsLettersDigitsAndPunctuationAndRejectsOthers() {
      AlphanumericFilter filter = new AlphanumericFilter();
      assertNull(filter.filter("Ab 9.,*+-", 0, 9, null, 0, 0));
      assertEquals("", filter.filter("name!", 0, 5, null, 0, 0));
      // Only chars 0 to 1 are checked.
      assertNull(filter.filter("x!", 0, 1, null, 0, 0));
   }
}
