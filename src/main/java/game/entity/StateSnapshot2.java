/*
 * Plain holder of snapshot values, twelve ints and two spline curves, with no behaviour and no
 * defaults beyond zero and null.
 */
package game.entity;

import math.SplineCurve;

public final class StateSnapshot2 {
   public int score;
   public int ammo;
   public SplineCurve keys;
   public int hp;
   public int x;
   public int y;
   public int angle;
   public int speed;
   public SplineCurve extraKeys;
   public int seed;
   public int effect;
   public int timer;
   public int frame;
   public int tick;

   public StateSnapshot2() {
   }
}
