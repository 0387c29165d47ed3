/*
 * Sprite whose activate draws the SceneNode set as owner, which SceneNode.init assigns.
 */
package app.render;

public final class UpdateTask extends Sprite
{
    public SceneNode owner;

    @Override
    public final void activate()
    {
        this.owner.draw();
    }
}
