/*
 * Base pooled scene object holding integer bounds, a 32-bit packedState split into two 16-bit
 * halves, layer flags, an expiry tick and a cached shape. Subclasses override the empty hooks such
 * as onAdded, onTick, draw and createShape. getCachedShape calls createShape at most once for each
 * value of GameWorld.currentTick. measureInto fills the bounds from an animation's drawn box,
 * while copyStateFrom and clearState reset an instance for reuse.
 */
package game.entity;

import app.game2.ColorTrack;
import app.mesh.MeshBuilder;
import app.render.AnimationPlayer;
import math.Box;
import math.Path;
import mojo.PoolNode;

public class GameObject extends PoolNode {
   public short layerFlags;
   public int packedState;
   public int left;
   public int top;
   public int right;
   public int bottom;
   public int zOrder = -1;
   /**
    * Integer.MAX_VALUE means no expiry, and hasExpiry tests for exactly that value.
    */
   public int expiry = Integer.MAX_VALUE;
   public int tileId;
   public GameObject linkA;
   public GameObject linkB;
   public GameObject linkC;
   public GameObject linkD;
   public byte kind;
   public Path cachedShape;
   public int cachedFrame;

   public GameObject() {
   }

   /**
    * Floors the minimums and ceils the maximums so the integer box encloses the float one: (1.5,
    * 2.2, 3.1, 4.9) becomes (1, 2, 4, 5).
    */
   public final void setBounds(float minX, float minY, float maxX, float maxY) {
      this.left = (int)Math.floor((double)minX);
      this.top = (int)Math.floor((double)minY);
      this.right = (int)Math.ceil((double)maxX);
      this.bottom = (int)Math.ceil((double)maxY);
   }

   public final void setHighHalf(int value) {
      // Bits of value above the low 16 are shifted out, and the current low half is kept.
      this.packedState = value << 16 | this.packedState & 65535;
   }

   public final void setPacked(int low, int high) {
      // low is not masked, so it must fit in 16 unsigned bits or it spills into the high half;
      // setLowHalf has the same precondition.
      this.packedState = low | high << 16;
   }

   public final void setLowHalf(int value) {
      this.packedState = value | this.packedState & -65536;
   }

   public void onRemove() {
   }

   public void onLink(GameObject other) {
   }

   public void onAdded() {
   }

   public Path createShape() {
      return null;
   }

   public void onDispose() {
   }

   public final void measureInto(AnimationPlayer player) {
      player.drawCurrent();
      // The bounds come from the shared MeshBuilder.boxA as it stands after drawCurrent, so that
      // call has to come first.
      Box box = MeshBuilder.boxA;
      float minX = box.minX;
      float minY = box.minY;
      float maxX = box.maxX;
      float maxY = box.maxY;
      this.setBounds(minX, minY, maxX, maxY);
   }

   public final void copyStateFrom(GameObject other) {
      this.layerFlags = other.layerFlags;
      this.packedState = other.packedState;
      // Bounds are zeroed and expiry is cleared rather than copied, and listeners are dropped as
      // well.
      this.left = 0;
      this.top = 0;
      this.right = 0;
      this.bottom = 0;
      this.expiry = Integer.MAX_VALUE;
      this.removeAllListeners();
   }

   // the shape is rebuilt at most once per tick
   public final Path getCachedShape() {
      if (this.cachedFrame == GameWorld.currentTick) {
         return this.cachedShape;
      } else {
         this.cachedFrame = GameWorld.currentTick;
         this.cachedShape = this.createShape();
         return this.cachedShape;
      }
   }

   public int extent() {
      // Returns the larger of width and height: a box 10 wide and 4 tall gives 10.
      return Math.max(this.right - this.left, this.bottom - this.top);
   }

   public final int getLowHalf() {
      return this.packedState & 65535;
   }

   public void stop() {
   }

   public void draw(ColorTrack track) {
   }

   public final boolean hasExpiry() {
      return this.expiry != Integer.MAX_VALUE;
   }

   public void onActiveChanged(boolean active) {
   }

   public void onVisibleChanged(boolean visible) {
   }

   public void onPause() {
   }

   public void onTick() {
   }

   // Drops what the object learned while live: contact masks, bounds, cell and cached shape.
   public final void clearState() {
      // zOrder, expiry, layerFlags and the four links are left unchanged.
      this.packedState = 0;
      this.left = 0;
      this.top = 0;
      this.right = 0;
      this.bottom = 0;
      this.tileId = 0;
      this.kind = 0;
      this.cachedShape = null;
      this.cachedFrame = 0;
   }

   public final void setHidden(boolean hidden) {
      short flags = this.layerFlags;
      byte bit;
      if (hidden) {
         bit = 1;
      } else {
         bit = 0;
      }

      // Bit value 4 of layerFlags holds the hidden state. -bit & 4 is 4 when hidden and 0
      // otherwise, and & -5 clears the old bit, so flags 1 become 5 when hidden.
      this.layerFlags = (short)((flags & -5 | -bit & 4) & '\uffff');
   }
}
