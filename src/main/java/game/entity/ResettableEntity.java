/*
 * Abstract actor with motion, link and timer fields. registerIfAllowed adds it to the world only
 * when canRegister returns true, and subclasses may override canRegister to refuse.
 */
package game.entity;

public abstract class ResettableEntity extends Actor {
   public float velX;
   public float velY;
   public float accX;
   public float accY;
   public float lastX;
   public float lastY;
   public float lastAngle;
   public float dirX;
   public float dirY;
   public int lifeLimit = Integer.MAX_VALUE;
   public int timerTicks;
   public int stateFlags;
   public Actor parentLink;
   public Actor targetLink;
   public Vehicle animator;
   public short healthPercent = 100;

   public void registerIfAllowed() {
      if (this.canRegister()) {
         GameWorld2.instance.addSprite(this);
      }

   }

   public boolean canRegister() {
      return true;
   }

   @Override
   public final void reset() {
      // Clears links, state flags, the last position and angle and the timer before the base
      // reset. Velocity, acceleration, direction, lifeLimit and healthPercent keep their values.
      this.parentLink = null;
      this.targetLink = null;
      this.animator = null;
      this.stateFlags = 0;
      this.lastX = 0.0F;
      this.lastY = 0.0F;
      this.lastAngle = 0.0F;
      this.timerTicks = 0;
      super.reset();
   }
}
