package com.android.billingclient.api;

import android.opengl.GLES20;

import game.entity.ScheduledEvent;

import mojo.Framebuffer;
import mojo.Texture;

/**
 * The game's list, event heap and offscreen target holder, which R8 merged into one class in this
 * package. The constructor's kind picks the role: 2 is a time-ordered heap of ScheduledEvents
 * (1-based, slot 0 unused), 3 an offscreen target (a = framebuffer status, b = Framebuffer), and
 * 4 a plain list (a = size, b = the entries).
 */
public final class y_2 {
   /** Texture format for offscreen targets. */
   public static int d;
   /** The framebuffer that draws go to; 0 is the screen. */
   public static int currentFramebuffer;
   public int a;
   public Object b;

   public y_2(int kind) {
      this(16, kind);
   }

   public y_2(int capacity, int kind) {
      switch (kind) {
         case 2:
            this.b = new ScheduledEvent[capacity];
            break;
         case 3:
            this.a = GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT;
            this.b = new Framebuffer();
            break;
         default:
            this.b = new Object[capacity];
      }
   }

   /** Appends, doubling the array when full. */
   public final void a(Object item) {
      Object[] items = (Object[]) this.b;
      if (this.a == items.length) {
         Object[] grown = (Object[]) java.lang.reflect.Array.newInstance(items.getClass().getComponentType(), items.length * 2);
         System.arraycopy(items, 0, grown, 0, items.length);
         this.b = items = grown;
      }
      items[this.a++] = item;
   }

   /** Empties the list or heap. */
   public final void d() {
      java.util.Arrays.fill((Object[]) this.b, null);
      this.a = 0;
   }

   public final boolean e(Object item) {
      return h(item) >= 0;
   }

   /** Sifts the root of the heap down to its place by time. */
   public final void f() {
      ScheduledEvent[] heap = (ScheduledEvent[]) this.b;
      int size = this.a;
      int index = 1;
      while (true) {
         int child = index << 1;
         if (child > size) {
            break;
         }
         if (child < size && heap[child + 1].time - heap[child].time < 0) {
            child++;
         }
         if (heap[index].time - heap[child].time <= 0) {
            break;
         }
         ScheduledEvent upper = heap[index];
         heap[index] = heap[child];
         heap[child] = upper;
         index = child;
      }
   }

   public final Object g(int index) {
      return ((Object[]) this.b)[index];
   }

   public final int h(Object item) {
      Object[] items = (Object[]) this.b;
      for (int i = 0; i < this.a; i++) {
         if (items[i] == item) {
            return i;
         }
      }
      return -1;
   }

   /** Removes and returns the earliest event of the heap, or null when it is empty. */
   public final ScheduledEvent i() {
      if (this.a == 0) {
         return null;
      }
      ScheduledEvent[] heap = (ScheduledEvent[]) this.b;
      int size = this.a;
      ScheduledEvent first = heap[1];
      heap[1] = heap[size];
      heap[size] = null;
      this.a = size - 1;
      if (this.a > 1) {
         f();
      }
      return first;
   }

   /** Attaches the texture as the colour target of this offscreen target and keeps its status. */
   public final void j(Texture texture) {
      Framebuffer framebuffer = (Framebuffer) this.b;
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer.id);
      GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture.handle.handle, 0);
      this.a = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFramebuffer);
   }
}
