package androidx.activity;

import mojo.ByteReader;

/**
 * The game's small arithmetic helpers that R8 outlined into this class.
 */
public final class f_2 {
   /** Linear blend: (p - q) * r + s, e.g. a(to, from, t, from) moves from "from" towards "to". */
   public static float a(float p, float q, float r, float s) {
      return (p - q) * r + s;
   }

   /** Scaled offset: p * q / r + s, e.g. frames * 720 / 30 + now. */
   public static int b(int p, int q, int r, int s) {
      return p * q / r + s;
   }

   /** Reads a short and scales it by q / s, e.g. frames to ticks with (720, 30). */
   public static int c(ByteReader reader, int q, int s) {
      return reader.readShort() * q / s;
   }

   public static String d(String text, int value) {
      return text + value;
   }
}
