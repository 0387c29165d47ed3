package core;

/**
 * Start values of the shared colour matrices in GameUtils (16 floats each, row by row). This
 * build has no tinted presets for them, so each starts as the identity, which leaves colours as
 * they are.
 */
public final class GameMatrices
{
   private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

   public static final float[] posData = IDENTITY.clone();
   public static final float[] viewData = IDENTITY.clone();
   public static final float[] projData = IDENTITY.clone();
   public static final float[] worldData = IDENTITY.clone();
   public static final float[] normalData = IDENTITY.clone();
}
