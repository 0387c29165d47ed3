/*
 * A condition with a fixed result. readChild returns the two shared instances for types 33 and 34
 * without reading any payload, so every reference points to the same object.
 */
package app.level;

// Constant condition: always true or always false.
public final class ConstantCondition extends Condition2 {
  public static final ConstantCondition ALWAYS = new ConstantCondition(true);
  public static final ConstantCondition NEVER = new ConstantCondition(false);

  public final boolean value;

  public ConstantCondition(boolean value) {
    this.value = value;
  }

  @Override
  public final boolean evaluate() {
    return value;
  }
}
