package game.anim;

/**
 * Registry of the running effect emitters and the object each belongs to.
 */
public final class Emitters {
    public static Emitters[] all = new Emitters[0];
    public Object owner;
}
