package util;

import container.LongMap;
import math.Vec4;

/**
 * Static helpers shared across the program: clamping, fixed point, angles, random numbers,
 * hashing, and the language settings. The random helpers all draw from one 48-bit linear
 * congruential generator whose state is seed; their int bounds are inclusive.
 */
public class MathUtil
{
   private static final float PI = 3.1415927F;
   private static final float TWO_PI = 6.2831855F;

   public static long seed = System.nanoTime() & 0xffffffffffffL;
   public static long startMillis;
   /** Two-letter code of the device language, e.g. "en"; picks '@' asset variants. */
   public static String language = java.util.Locale.getDefault().getLanguage();
   public static String languageCode = language;
   /** Translated strings keyed by hash(original); null when the language has none. */
   public static LongMap translations;

   public static int clamp(final int v, final int min, final int max)
   {
      return v < min ? min : v > max ? max : v;
   }

   public static float clamp(final float v, final float min, final float max)
   {
      return v < min ? min : v > max ? max : v;
   }

   public static int clampInt(final int v, final int min, final int max)
   {
      return clamp(v, min, max);
   }

   public static float clampFloat(final float v, final float min, final float max)
   {
      return clamp(v, min, max);
   }

   public static float clampStep(final float v, final float min, final float max)
   {
      return clamp(v, min, max);
   }

   public static float min(final float a, final float b)
   {
      return a < b ? a : b;
   }

   /** Each component to 0..1. */
   public static void clampVec(final Vec4 v)
   {
      v.set(clamp(v.x, 0F, 1F), clamp(v.y, 0F, 1F), clamp(v.z, 0F, 1F), clamp(v.w, 0F, 1F));
   }

   /** Scales v to length 1; a zero vector stays zero. */
   public static void normalize(final Vec4 v)
   {
      final float len = (float)Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z + v.w * v.w);
      if (len != 0F)
         v.set(v.x / len, v.y / len, v.z / len, v.w / len);
   }

   /** 16.16 fixed-point product: fixedMul(0x8000, 10) is 5. */
   public static int fixedMul(final int a, final int b)
   {
      return (int)((long)a * b >> 16);
   }

   public static float degreesToRadians(final int degrees)
   {
      return degrees * PI / 180F;
   }

   /** Wraps an angle in radians into -pi..pi. */
   public static float normalizeAngle(float a)
   {
      a %= TWO_PI;
      if (a > PI)
         a -= TWO_PI;
      else if (a < -PI)
         a += TWO_PI;
      return a;
   }

   /** Signed shortest turn in radians from angle from to angle to, -pi..pi. */
   public static float angleDelta(final float from, final float to)
   {
      return normalizeAngle(to - from);
   }

   public static float angleDiff(final float from, final float to)
   {
      return angleDelta(from, to);
   }

   public static float wrapDelta(final float from, final float to)
   {
      return angleDelta(from, to);
   }

   /** Signed angle in radians that turns vector (ax, ay) onto vector (bx, by), -pi..pi. */
   public static float angleBetween(final float ax, final float ay, final float bx, final float by)
   {
      return (float)Math.atan2(ax * by - ay * bx, ax * bx + ay * by);
   }

   /** Smallest power of two at or above n, 1 for n <= 1. */
   public static int nextPowerOfTwo(final int n)
   {
      return n <= 1 ? 1 : Integer.highestOneBit(n - 1) << 1;
   }

   public static int ceilPowerOfTwo(final int n)
   {
      return nextPowerOfTwo(n);
   }

   public static int bitIndex(final int x)
   {
      return Integer.bitCount(x);
   }

   /** Blends each ARGB channel from a towards b by step / steps. */
   public static int lerpColor(final int a, final int b, final int step, final int steps)
   {
      int r = 0;
      for (int shift = 0; shift < 32; shift += 8)
      {
         final int ca = a >>> shift & 0xff;
         final int cb = b >>> shift & 0xff;
         r |= (ca + (cb - ca) * step / steps & 0xff) << shift;
      }
      return r;
   }

   public static boolean rectIntersectsCircle(final float left, final float top, final float right, final float bottom, final float cx, final float cy, final float radius)
   {
      final float dx = cx - clamp(cx, left, right);
      final float dy = cy - clamp(cy, top, bottom);
      return dx * dx + dy * dy <= radius * radius;
   }

   public static boolean rectHitsCircle(final float left, final float top, final float right, final float bottom, final float cx, final float cy, final int radius)
   {
      return rectIntersectsCircle(left, top, right, bottom, cx, cy, radius);
   }

   public static boolean circleIntersectsRect(final int left, final int top, final int right, final int bottom, final float cx, final float cy, final float radius)
   {
      return rectIntersectsCircle(left, top, right, bottom, cx, cy, radius);
   }

   /**
    * Performance score of the GPU for a surface of the given pixel count: 60 at 1920x1080, and
    * inversely proportional to the pixels drawn. The renderer name is kept for the score table,
    * which this build has none of.
    */
   public static int estimatePerformance(final int pixels, final String renderer)
   {
      return (int)(60L * 1920 * 1080 / Math.max(pixels, 1));
   }

   public static int allocate(final int pixels, final String renderer)
   {
      return estimatePerformance(pixels, renderer);
   }

   /** FNV-1a 64 over the chars, the same hash as asset names. */
   public static long hashString(final String s)
   {
      long h = 0xcbf29ce484222325L;
      for (int i = 0, n = s.length(); i < n; i++)
         h = (h ^ s.charAt(i)) * 0x100000001b3L;
      return h;
   }

   public static long hash(final String s)
   {
      return hashString(s);
   }

   public static long parseId(final String s)
   {
      return hashString(s);
   }

   // ---- random numbers ----

   /** The top bits of the next generator step, 1 to 32 of them. */
   public static int nextBits(final int bits)
   {
      seed = (seed * 0x5DEECE66DL + 0xBL) & 0xffffffffffffL;
      return (int)(seed >>> (48 - bits));
   }

   public static int randomBits(final int bits)
   {
      return nextBits(bits);
   }

   public static int nextRandom(final int bits)
   {
      return nextBits(bits);
   }

   /** Uniform 0..max inclusive; 0 when max <= 0. */
   public static int randomInt(final int max)
   {
      return max <= 0 ? 0 : (int)((nextBits(31) & 0xffffffffL) * (max + 1L) >>> 31);
   }

   public static int randomInt(final int min, final int max)
   {
      return randomBetween(min, max);
   }

   public static int randomIndex(final int max)
   {
      return randomInt(max);
   }


   public static int hashIndex(final int max)
   {
      return randomInt(max);
   }

   public static int lastIndex(final int max)
   {
      return randomInt(max);
   }

   public static int wrapIndex(final int max)
   {
      return randomInt(max);
   }

   public static int toTicks(final int max)
   {
      return randomInt(max);
   }

   public static int trailFactor(final int max)
   {
      return randomInt(max);
   }

   /** Uniform between a and b inclusive, in either order. */
   public static int randomBetween(final int a, final int b)
   {
      return a <= b ? a + randomInt(b - a) : b + randomInt(a - b);
   }

   public static int randomRange(final int a, final int b)
   {
      return randomBetween(a, b);
   }

   public static int randomInRange(final int a, final int b)
   {
      return randomBetween(a, b);
   }

   public static int pickInt(final int a, final int b)
   {
      return randomBetween(a, b);
   }

   public static int scaleOf(final int a, final int b)
   {
      return randomBetween(a, b);
   }

   public static int angleOf(final int a, final int b)
   {
      return randomBetween(a, b);
   }

   public static int angleDeg(final int a, final int b)
   {
      return randomBetween(a, b);
   }

   /** center plus or minus spread. */
   public static int randomSpread(final int center, final int spread)
   {
      return center + randomBetween(-spread, spread);
   }

   /** value plus or minus percent of itself. */
   public static int jitter(final int value, final int percent)
   {
      return randomSpread(value, value * percent / 100);
   }

   public static int scaleTicks(final int value, final int percent)
   {
      return jitter(value, percent);
   }

   public static float randomFloat()
   {
      return nextBits(24) / (float)(1 << 24);
   }

   /** Uniform between a and b, in either order. */
   public static float randomBetween(final float a, final float b)
   {
      return a + (b - a) * randomFloat();
   }

   public static float randomRange(final float a, final float b)
   {
      return randomBetween(a, b);
   }

   public static float randomFloatRange(final float a, final float b)
   {
      return randomBetween(a, b);
   }

   public static float nextFloat(final float a, final float b)
   {
      return randomBetween(a, b);
   }

   /** True with the given percent chance: 100 always, 0 never. */
   public static boolean chance(final int percent)
   {
      return randomInt(99) < percent;
   }

   public static boolean rollChance(final int percent)
   {
      return chance(percent);
   }

   public static boolean isInRange(final int percent)
   {
      return chance(percent);
   }

   // ---- svc: helpers of the billing and Play services code that R8 merged into this class ----

   /** A billing log line: reason code, operation and the result's response code. */
   public static Object createLogEvent(final int reason, final int operation, final com.android.billingclient.api.h_2 result)
   {
      return "billing op " + operation + " reason " + reason + " response " + result.b;
   }

   /** Base64 (default alphabet) to bytes, e.g. a purchase signature. */
   public static byte[] decode(final String base64)
   {
      return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
   }

   /** Fails a games call that the service refused because the player is not signed in. */
   public static void setSecurityFailure(final tasks.TaskSource source)
   {
      source.setException(new SecurityException("Not signed in"));
   }

   public static Object checkNotNull(final Object value)
   {
      if (value == null) throw new NullPointerException("null reference");
      return value;
   }

   public static Object checkNotNull(final Object value, final String message)
   {
      if (value == null) throw new NullPointerException(message);
      return value;
   }

   public static void checkArgument(final String message, final boolean condition)
   {
      if (!condition) throw new IllegalArgumentException(message);
   }

   public static boolean equal(final Object a, final Object b)
   {
      return a == null ? b == null : a.equals(b);
   }

   /** Starts a parcel object or field: header id | 0xFFFF0000, then a size fixed by finishObjectHeader. */
   public static int beginObjectHeader(final android.os.Parcel parcel, final int id)
   {
      parcel.writeInt(0xFFFF0000 | id);
      parcel.writeInt(0);
      return parcel.dataPosition();
   }

   public static void finishObjectHeader(final android.os.Parcel parcel, final int start)
   {
      final int end = parcel.dataPosition();
      parcel.setDataPosition(start - 4);
      parcel.writeInt(end - start);
      parcel.setDataPosition(end);
   }

   /** Writes field id holding the bundle; a null bundle is left out. */
   public static void writeBundle(final android.os.Parcel parcel, final int id, final android.os.Bundle bundle)
   {
      if (bundle == null) return;
      final int start = beginObjectHeader(parcel, id);
      parcel.writeBundle(bundle);
      finishObjectHeader(parcel, start);
   }

   /** Writes field id holding the binder; a null binder is left out. */
   public static void writeIBinder(final android.os.Parcel parcel, final int id, final android.os.IBinder binder)
   {
      if (binder == null) return;
      final int start = beginObjectHeader(parcel, id);
      parcel.writeStrongBinder(binder);
      finishObjectHeader(parcel, start);
   }

   // ---- level (GameWorld2) block ----

   /** GPU objects owned by the running level; GameWorld2.stop disposes those with flag 8. */
   public static game.render.GpuResource resources;

   /**
    * Stable insertion sort of items[from..to) by order.compare. Level events arrive nearly in
    * order, so this is close to linear.
    */
   public static void sortEvents(final mojo.Base order, final Object[] items, final int from, final int to)
   {
      for (int i = from + 1; i < to; i++)
      {
         final Object item = items[i];
         int j = i - 1;
         while (j >= from && order.compare(items[j], item) > 0)
         {
            items[j + 1] = items[j];
            j--;
         }
         items[j + 1] = item;
      }
   }

   /** Stable sort of the first count items by ascending keys, moving keys along. */
   public static void sortByKey(final int count, final int[] keys, final Object[] items)
   {
      for (int i = 1; i < count; i++)
      {
         final int key = keys[i];
         final Object item = items[i];
         int j = i - 1;
         while (j >= 0 && keys[j] > key)
         {
            keys[j + 1] = keys[j];
            items[j + 1] = items[j];
            j--;
         }
         keys[j + 1] = key;
         items[j + 1] = item;
      }
   }

   /** Key of a tagged level event in Stage.nodeMap. */
   public static long tagKey(final String tag)
   {
      return hashString(tag);
   }

   // ---- render area: particle effect tables, figure CRC table, data decoders ----

   /** Every particle effect by id, as read by GameScreen's load step 5. */
   public static app.particle.SpriteBatch[] batches;
   /** Replacement effect id per SpriteBatch.cachedIndex, used while remapEnabled is 1. */
   public static int[] remapTable;
   public static int remapEnabled;
   /** The transform shared by effects that have no transform of their own. */
   public static app.particle.ParticleTransform viewport;
   /** Head of the list of effect copies handed out, linked through SpriteBatch.partner. */
   public static app.particle.SpriteBatch freeHead;
   /** CRC-32 lookup table, built on first use by MeshBuilder.computeVertices. */
   public static int[] crcTable;
   /** Bit 2 set: textures may have any size, so atlas page sizes are kept as stored. */
   public static int mathFlags;

   /** v limited to low..high; the particle fade-out frame between the fade-in end and the life. */
   public static int scaleCount(final int v, final int low, final int high)
   {
      return Math.max(low, Math.min(v, high));
   }

   /** Sorts the first n entries of a ascending. */
   public static void sortPrefix(final int n, final int[] a)
   {
      java.util.Arrays.sort(a, 0, n);
   }

   /** The texture size a stored atlas page size takes: rounded up to a power of two. */
   public static int decodeShort(final int size)
   {
      return size <= 1 ? size : Integer.highestOneBit(size - 1) << 1;
   }

   /**
    * XORs len bytes from off with the key's bytes, high byte first and repeating; running it
    * twice restores the data.
    */
   public static void xorInPlace(final int key, final byte[] buf, final int off, final int len)
   {
      for (int i = 0; i < len; i++)
         buf[off + i] ^= (byte)(key >>> ((3 - (i & 3)) * 8));
   }
}
