package com.google.android.gms.internal.play_billing;

/**
 * The game's grid bucket that R8 placed in this package: the frame it was last reset in, and the
 * head and tail of its entry list.
 */
public final class g_2 {
   public int a;
   public Object b;
   public Object c;
}
