package app.level;

import app.data.GameApp;
import app.game.ItemData;
import app.game2.Joint;
import app.game2.SoundEffect;
import app.game2.Track;
import app.game2.Transform;

import game.entity.BannerSprite;
import game.entity.GameWorld2;
import game.entity.ScrollSprite;

import mojo.ByteReader;
import mojo.PoolNode;
import mojo.Sprite;

// Shows a shop entry: picks an item by product id and places it either at a
// track passage's position or relative to the page offset.
public final class ShopItemAction extends Instruction {

    public String productId; // shop item product id
    public short offsetX;    // x offset from the track position
    public short offsetY;    // y offset from the track position
    public int index = -1;

    @Override
    public final void readFrom(ByteReader reader) {
        this.productId = reader.readAsciiString();
        // Bit 0 means both offsets follow; bit 1 means a passage index follows. With no index, the
        // item is placed from the page offset.
        int mask = (reader.readBits(2) << 1) >> 1;
        if ((mask & 1) != 0) {
            this.offsetX = (short) reader.readShort();
            this.offsetY = (short) reader.readShort();
        }
        if (((mask >> 1) & 1) != 0) {
            this.index = reader.readShort();
        }
    }

    @Override
    public final void runWith(ActionContext ctx) {
        // Find the shop entry whose product id matches.
        ScrollSprite source = ScrollSprite.activeInstance;
        ItemData item = GameWorld2.instance.setup.imageRef;
        com.android.billingclient.api.o_2 product = null;
        if (item.subItemsA != null) {
            for (int slot = 0; slot < item.subItemsA.length; slot++) {
                com.android.billingclient.api.o_2 candidate = item.subItemsA[slot];
                // Exact, case-sensitive match on the product id. readFrom always sets productId,
                // so it is non-null here.
                if (this.productId.compareTo(candidate.a) == 0) {
                    product = candidate;
                    break;
                }
            }
        }
        // With no match, nothing is taken from the pool and nothing is shown.
        if (product == null) {
            return;
        }

        // Reuse a pooled scroll sprite and position its text.
        ScrollSprite overlay = (ScrollSprite) ScrollSprite.DEFAULT.acquire();
        int trackIndex = this.index;
        // The text banner belongs to the pooled overlay, so it is reused with it.
        BannerSprite text = overlay.position;
        if (trackIndex != -1) {
            // Place it at the track passage's computed position.
            Track passage = (Track) PoolNode.pool[trackIndex];
            Joint owner = passage.owner;
            Transform at = passage.transform;
            float localX = owner.computeOffset(at.tx, GameWorld2.worldX);
            float posX = localX + this.offsetX;
            float posY = at.ty + this.offsetY;
            String name = product.b;
            overlay.offsetX = posX;
            overlay.offsetY = posY;
            text.setText(name);
            text.layer = (byte) 2;
            text.drawFlags = 10240;
            text.x = posX;
            text.y = posY;
            int halfWidth = text.textSprite.getWidth() >> 1;
            int halfHeight = text.textSprite.getHeight() >> 1;
            // The hit box extends 150 left, 50 right and 200 above and below the text's half size.
            // Example: posX 400, width 100 gives minX 200 and maxX 500.
            text.minX = posX - halfWidth - 150.0F;
            text.minY = posY - halfHeight - 200.0F;
            text.maxX = posX + halfWidth + 50.0F;
            text.maxY = posY + halfHeight + 200.0F;
        } else {
            // Place it relative to the page offset and the world position.
            String name = product.b;
            int pageOffset = GameApp.pageOffset;
            Sprite rendered = text.setText(name);
            int width = rendered.width;
            int height = rendered.height;
            // Example: pageOffset 20, width 80, height 40 gives localX 160 and localY -350.
            // Halving is integer division, so odd sizes lose half a pixel.
            float localX = (float) (pageOffset + 100) + width / 2;
            float localY = 0.0F - (350 - pageOffset) - height / 2;
            overlay.offsetX = localX;
            overlay.offsetY = localY;
            text.layer = (byte) 5;
            float posX = GameWorld2.worldX + localX;
            float posY = GameWorld2.scrollY + localY;
            text.x = posX;
            text.y = posY;
        }
        SoundEffect.play(0.0F, 1393);
        // The new overlay replaces the active instance before it is added to the world.
        ScrollSprite.activeInstance = overlay;
        GameWorld2.instance.addSprite(overlay);
    }
}
