package locale;

/**
 * Looks a name up in a list of candidates.
 */
public final class LocaleMatcher
{
   /**
    * Index of name among candidates[from..to), or -1 when it is not there or there is no list.
    */
   public static int select(final String[] candidates, final String name, final int from, final int to)
   {
      if (candidates == null)
         return -1;
      for (int i = from; i < Math.min(to, candidates.length); i++)
         if (name.equals(candidates[i]))
            return i;
      return -1;
   }
}
