/*
 * Abstract pass drawn from a given texture, with integer flags for subclasses.
 */
package app.render;

import mojo.Texture;

public abstract class RenderPass {
    public int flags;

    public abstract void render(Texture texture);
}
