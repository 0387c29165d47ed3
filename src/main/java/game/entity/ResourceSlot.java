/*
 * Data holder linking neighbouring UnitSlots with an image reference and frame size and count.
 */
package game.entity;

import app.game.ItemData;
import mojo.Base;

public final class ResourceSlot extends Base {
    public UnitSlots nextNode;
    public UnitSlots prevNode;
    public ItemData imageRef;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
}
