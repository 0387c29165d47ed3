/*
 * Pooled particle effect that drives a FollowerSprite from its attachment state. obtain takes an
 * instance from the POOL template, clears its owner link, and sets up the sprite's position, scale
 * and draw index. Both onRemove and onAdded shift offsetX by weight times the camera step, copy
 * the attachment into the sprite and, when there is an owner, follow the owner's drift. onRemove
 * then spawns the sprite with the owner type's screen buffer and the lifetime. onAdded draws the
 * sprite and removes the effect once the sprite ends, unless persist is set; onTick queues the
 * sprite only when it is visible.
 */
package game.entity;

import app.render.FollowerSprite;
import mojo.PoolNode;

public final class Effect extends AttachedSprite {
   public int lifetime;
   public boolean persist;
   public final FollowerSprite particleSprite = new FollowerSprite();
   public static final Effect POOL = new Effect();

   public static Effect obtain(int kind, float x, float y, float scaleX, float scaleY, int spriteIndex, int lifetime) {
      // Pooled instances can still hold an earlier owner, bounds or weight, so every attachment
      // field is cleared here.
      Effect effect = (Effect)POOL.acquire();
      effect.owner = null;
      effect.bounds = null;
      effect.ownerType = 0;
      effect.weight = 0.0F;
      effect.lifetime = lifetime;
      effect.persist = false;
      effect.offsetX = x;
      effect.offsetY = y;
      FollowerSprite sprite = effect.particleSprite;
      sprite.drawFlags = spriteIndex;
      sprite.layer = 2;
      sprite.setMatrix(1.0F, 0.0F, scaleX, scaleY);
      sprite.x = x;
      sprite.y = y;
      sprite.speedScale = 0.0F;
      sprite.originY = 0.0F;
      sprite.anchorX = 0.0F;
      sprite.anchorY = 0.0F;
      sprite.enabled = true;
      sprite.setKind(kind);
      sprite.configure(-1, 0, false);
      return effect;
   }

   @Override
   public final void onRemove() {
      this.offsetX += this.weight * GameWorld2.cameraStepX;
      FollowerSprite sprite = this.particleSprite;
      this.applyTo(sprite);
      Actor actor = this.owner;
      if (actor != null) {
         float driftX = actor.driftX;
         float driftY = actor.driftY;
         sprite.speedScale = driftX;
         sprite.originY = driftY;
      }

      sprite.spawn(GameWorld2.screenPixels[this.ownerType], this.lifetime);
      sprite.refreshBounds();
   }

   @Override
   public final void onAdded() {
      this.offsetX += this.weight * GameWorld2.cameraStepX;
      FollowerSprite sprite = this.particleSprite;
      this.applyTo(sprite);
      Actor actor = this.owner;
      if (actor != null) {
         float driftX = actor.driftX;
         float driftY = actor.driftY;
         sprite.speedScale = driftX;
         sprite.originY = driftY;
      }

      sprite.refreshBounds();
      boolean kept = sprite.draw(GameWorld2.screenPixels[this.ownerType]);
      // The sprite is disabled in this case either way, but removal also waits while
      // sprite.effect.moved is true.
      if ((!kept || !sprite.enabled) && !this.persist) {
         sprite.enabled = false;
         if (!sprite.effect.moved) {
            GameWorld2.instance.removeSprite(this);
         }
      }
   }

   @Override
   public final void append(PoolNode other) {
      this.copyStateFrom((Effect)other);
   }

   @Override
   public final PoolNode requireChild() {
      return PoolNode.obtainFrom(POOL, this);
   }

   @Override
   public final PoolNode newInstance() {
      return new Effect();
   }

   @Override
   public final void release() {
      this.particleSprite.release(false);
      super.release();
   }

   @Override
   public final void onTick() {
      FollowerSprite sprite = this.particleSprite;
      if (GameWorld2.isVisibleSprite(sprite)) {
         GameWorld2.addDrawable(sprite);
      }
   }
}
