/*
 * Holds two parallel field sets, a primary and a secondary one, each with value, sent value,
 * curve, priority, start and end, plus a port and a time.
 */
package game.entity;

import math.SplineCurve;

/**
 * Plain value holder; fields stay zero or null until assigned.
 */
public final class ControllerFeedback {
   public int value;
   public int sentValue;
   public SplineCurve curve;
   public int priority;
   public int start;
   public int end;
   public int port;
   public int secondaryValue;
   public SplineCurve secondaryCurve;
   public int sentSecondary;
   public int secondaryPriority;
   public int secondaryStart;
   public int secondaryEnd;
   public int time;

   public ControllerFeedback() {
   }
}
