package math;

/**
 * Has no state; Sprite's static block only creates one.
 */
public final class FixedSize
{
}
