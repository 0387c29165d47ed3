package game.entity;

import math.SplineCurve;

/**
 * Rumble state of one player's gamepad. time runs on the controller's own clock; value and
 * secondaryValue are 0..65535 motor strengths taken from the curves, and sent* hold what was last
 * sent (-1 forces a send). port is -1 without a gamepad.
 */
public final class ControllerFeedback {
    public int port = -1;
    public int time;
    public int value;
    public int sentValue;
    public int priority;
    public int start;
    public int end;
    public SplineCurve curve;
    public int secondaryValue;
    public int sentSecondary;
    public int secondaryPriority;
    public int secondaryStart;
    public int secondaryEnd;
    public SplineCurve secondaryCurve;
}
