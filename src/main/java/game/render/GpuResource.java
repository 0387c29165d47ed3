package game.render;

/**
 * A GPU object on the level's resource list. Flag 8 marks one owned by the level, freed by
 * dispose when the level stops; other flags keep it.
 */
public abstract class GpuResource {
    public int flags;
    public GpuResource nextResource;

    public abstract void dispose();
}
