/*
 * Stand-in for the native audio output library, which this build does not have. It plays
 * nothing: each voice keeps its state and uses up its queued buffers at the speed that playing
 * them would take (frames at the voice's sample rate times its pitch), so the game sees voices
 * finish and stream buffers come back as on a device. The decoder reads PCM WAVE data from the
 * asset packs; other encodings fail to open.
 */
package mojo.audio;

import java.util.ArrayDeque;
import java.util.ArrayList;

import mojo.Assets;

final class AudioDevice
{
   static final class Buffer
   {
      final int frames;
      final int frameSize;
      final byte[] data;

      Buffer(final int frames, final int frameSize)
      {
         this.frames = frames;
         this.frameSize = frameSize;
         this.data = new byte[frames * frameSize];
      }
   }

   static final class Voice
   {
      int rate;
      float gain = 1f, pitch = 1f, panning;
      boolean started, paused, looping;
      Buffer single;
      Buffer current;
      final ArrayDeque<Buffer> queue = new ArrayDeque<>();
      double position;
      int consumed;
      long lastNanos;
   }

   static final class Decoder
   {
      byte[] bytes;
      int dataStart, frames, frameSize, position;
   }

   private static final ArrayList<Object> handles = new ArrayList<>();
   private static boolean systemPaused;

   private static synchronized long add(final Object o)
   {
      handles.add(o);
      return handles.size();
   }

   private static synchronized Object get(final long handle)
   {
      return handle <= 0 || handle > handles.size() ? null : handles.get((int)handle - 1);
   }

   private static synchronized void remove(final long handle)
   {
      if (handle > 0 && handle <= handles.size())
         handles.set((int)handle - 1, null);
   }

   // ---- system ----

   static synchronized void startup()
   {
      systemPaused = false;
   }

   static synchronized void pause()
   {
      for (final Object o : handles)
         if (o instanceof Voice)
            advance((Voice)o);
      systemPaused = true;
   }

   static synchronized void resume()
   {
      systemPaused = false;
      final long now = System.nanoTime();
      for (final Object o : handles)
         if (o instanceof Voice)
            ((Voice)o).lastNanos = now;
   }

   static synchronized void shutdown()
   {
      for (int i = 0; i < handles.size(); i++)
         if (handles.get(i) instanceof Voice)
            handles.set(i, null);
   }

   // ---- buffers ----

   static long createBuffer(final int frames, final int frameSize)
   {
      return add(new Buffer(frames, frameSize));
   }

   static void destroy(final long handle)
   {
      remove(handle);
   }

   // ---- voices ----

   static long createVoice(final int usage, final int channels, final int rate)
   {
      final Voice v = new Voice();
      v.rate = rate;
      return add(v);
   }

   /**
    * Uses up the frames that would have played since the last call.
    */
   private static void advance(final Voice v)
   {
      final long now = System.nanoTime();
      if (v.started && !v.paused && !systemPaused)
      {
         double frames = (now - v.lastNanos) * (double)v.rate * v.pitch / 1e9;
         while (frames > 0 && v.current != null && v.current.frames > 0)
         {
            final double left = v.current.frames - v.position;
            if (frames < left)
            {
               v.position += frames;
               break;
            }
            frames -= left;
            v.position = 0;
            if (!(v.looping && v.current == v.single))
            {
               v.consumed++;
               v.current = v.queue.poll();
            }
         }
      }
      v.lastNanos = now;
   }

   static synchronized void setBuffer(final long voice, final long buffer, final boolean looping)
   {
      final Voice v = (Voice)get(voice);
      v.queue.clear();
      v.single = v.current = (Buffer)get(buffer);
      v.looping = looping;
      v.position = 0;
   }

   static synchronized void enqueue(final long voice, final long buffer)
   {
      final Voice v = (Voice)get(voice);
      advance(v);
      if (v.current == null)
         v.current = (Buffer)get(buffer);
      else
         v.queue.add((Buffer)get(buffer));
   }

   static synchronized void start(final long voice)
   {
      final Voice v = (Voice)get(voice);
      v.started = true;
      v.paused = false;
      v.consumed = 0;
      v.lastNanos = System.nanoTime();
   }

   static synchronized void stop(final long voice)
   {
      final Voice v = (Voice)get(voice);
      v.started = false;
      v.queue.clear();
      v.current = null;
      v.position = 0;
      v.consumed = 0;
   }

   static synchronized void pause(final long voice)
   {
      final Voice v = (Voice)get(voice);
      advance(v);
      v.paused = true;
   }

   static synchronized void resume(final long voice)
   {
      final Voice v = (Voice)get(voice);
      v.paused = false;
      v.lastNanos = System.nanoTime();
   }

   /**
    * Plays the buffer set by setBuffer again from its start.
    */
   static synchronized void restart(final long voice)
   {
      final Voice v = (Voice)get(voice);
      v.queue.clear();
      v.current = v.single;
      v.position = 0;
      v.consumed = 0;
      v.paused = false;
      v.lastNanos = System.nanoTime();
   }

   static synchronized void exitLoop(final long voice)
   {
      final Voice v = (Voice)get(voice);
      advance(v);
      v.looping = false;
   }

   static synchronized void gain(final long voice, final float value)
   {
      ((Voice)get(voice)).gain = value;
   }

   static synchronized void pitch(final long voice, final float value)
   {
      final Voice v = (Voice)get(voice);
      advance(v);
      v.pitch = value;
   }

   static synchronized void panning(final long voice, final float value)
   {
      ((Voice)get(voice)).panning = value;
   }

   /**
    * Bit 31 set while a buffer is still playing; the low bits count the buffers finished since
    * start.
    */
   static synchronized int update(final long voice)
   {
      final Voice v = (Voice)get(voice);
      advance(v);
      final boolean playing = v.started && v.current != null;
      return (playing ? 0x80000000 : 0) | v.consumed;
   }

   // ---- decoders ----

   private static int le16(final byte[] b, final int p)
   {
      return b[p] & 0xff | (b[p + 1] & 0xff) << 8;
   }

   private static int le32(final byte[] b, final int p)
   {
      return le16(b, p) | le16(b, p + 2) << 16;
   }

   /**
    * Opens PCM WAVE data stored at offset in the pack and fills info with encoding (1 for 8-bit,
    * 2 for 16-bit), channels, frames and sample rate. Returns 0 for anything else.
    */
   static long open(final int[] info, final long pack, final int offset, final int length)
   {
      if (pack == 0 || length < 12)
         return 0;
      final byte[] packBytes = Assets.mapped.get((int)pack - 1);
      final byte[] b = java.util.Arrays.copyOfRange(packBytes, offset, offset + length);
      if (le32(b, 0) != 0x46464952 || le32(b, 8) != 0x45564157)
         return 0;
      int channels = 0, rate = 0, bits = 0;
      for (int p = 12; p + 8 <= b.length; )
      {
         final int id = le32(b, p), size = le32(b, p + 4);
         if (id == 0x20746d66 && le16(b, p + 8) == 1)
         {
            channels = le16(b, p + 10);
            rate = le32(b, p + 12);
            bits = le16(b, p + 22);
         }
         else if (id == 0x61746164 && (bits == 8 || bits == 16) && channels > 0)
         {
            final Decoder d = new Decoder();
            d.bytes = b;
            d.dataStart = p + 8;
            d.frameSize = channels * bits / 8;
            d.frames = Math.min(size, b.length - d.dataStart) / d.frameSize;
            info[0] = bits == 8 ? 1 : 2;
            info[1] = channels;
            info[2] = d.frames;
            info[3] = rate;
            return add(d);
         }
         p += 8 + size + (size & 1);
      }
      return 0;
   }

   /**
    * Copies up to size frames into the buffer; returns the frames copied, 0 at the end.
    */
   static synchronized int decode(final long decoder, final long buffer, final int size)
   {
      final Decoder d = (Decoder)get(decoder);
      final Buffer buf = (Buffer)get(buffer);
      final int n = Math.max(0, Math.min(size, d.frames - d.position));
      System.arraycopy(d.bytes, d.dataStart + d.position * d.frameSize, buf.data, 0, n * d.frameSize);
      d.position += n;
      return n;
   }

   static synchronized void rewind(final long decoder)
   {
      ((Decoder)get(decoder)).position = 0;
   }
}
