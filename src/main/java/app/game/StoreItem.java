/*
 * Draws one store row at a fixed reported size of 824 by 933. Its item meshes and two text labels
 * are centred on the widget. A status image or price buttons follow, chosen by the locked,
 * available and discounted flags that StoreActivity sets.
 */
package app.game;

import app.game2.GameUtils;
import app.mesh.MeshData;
import app.ui.Widget;
import app.widget.TextLabel;
import math.Affine2;
import mojo.Rect2;

public final class StoreItem extends Widget {
    public ProductItem item;
    public TextLabel titleLabel;
    public TextLabel priceLabel;
    public final ProductRow primaryButton = new ProductRow();
    public final ProductRow secondaryButton = new ProductRow();
    public boolean discounted;
    public boolean locked;
    public boolean available;
    public int index;

    public StoreItem() {
    }

    @Override
    public final void paint(Rect2 bounds, int maxWidth, int maxHeight) {
        bounds.left = 824;
        bounds.top = 933;
    }

    @Override
    public final void onRemoved() {
        int centerX = left + width / 2;
        int centerY = top + height / 2;
        // A pressed row is shifted by 6 on both axes, and everything drawn below moves with it.
        if(pressed) {
            centerX += 6;
            centerY += 6;
        }
        Affine2 transform = GameUtils.scratchMatrix;
        transform.tx = centerX;
        transform.ty = centerY;
        int frameTile = item.frameTile;
        int meshIndex = item.meshIndex;
        MeshData.meshes[meshIndex].draw(transform, frameTile);
        int shadowMesh = item.shadowMeshIndex;
        MeshData.meshes[shadowMesh].draw(transform, -1);
        titleLabel.moveTo(centerX, centerY + 42, 48);
        priceLabel.moveTo(centerX, centerY + 85 + 30, 20);
        int rightX = centerX + 392;
        int lowerBtnX = rightX - 16;
        int btnY = centerY + 446;
        int lowerBtnY = btnY - 16;
        // Locked rows show image 1369 and unavailable rows show nothing. A plain row shows only
        // the primary button at the lower spot.
        if(locked) {
            GameUtils.drawAt(lowerBtnX, lowerBtnY, 1369, -1);
            return;
        }
        if(!available) {
            return;
        }
        if(!discounted) {
            primaryButton.draw(lowerBtnX, lowerBtnY, 10);
            return;
        }
        // Worked example for a discount with centerY 500: btnY is 946, the image 1370 and the
        // secondary button sit at y 920, and the primary button sits at 860, 32 pixels left of the
        // image.
        int upperLeft = rightX;
        int upperY = btnY - 26;
        int upperRight = upperLeft - 97;
        GameUtils.drawAt(upperLeft, upperY, 1370, -1);
        secondaryButton.draw(upperRight, upperY, 48);
        int lowerLeft = upperLeft - 32;
        int lowY = upperY - 60;
        primaryButton.draw(lowerLeft, lowY, 10);
    }
}
