package androidx.activity.result;

/**
 * Merged by R8: the game's growable pair of arrays (count a, cursor b, int keys c, entries d), and
 * the billing library's subscription update parameters (modes a and b, tokens c and d).
 */
public final class g_2 {
   public int a;
   public int b;
   public Object c;
   public Object d;

   public g_2() {
   }

   public g_2(Object unused) {
   }
}
