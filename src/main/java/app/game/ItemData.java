/*
 * Decodes item definitions from a ByteReader, one value at a time in stream order. readFrom reads,
 * in order: two object-table references, a bit header that gates optional bytes, the localized
 * title and description, an optional level block, an optional pricing block, two counted lists of
 * ascii and localized string pairs, four optional dialog sequences, and a counted list of further
 * sequences. readItem decodes each dialog sequence, with its own header and its slides. Any field
 * the stream skips keeps its initializer value, for example cooldownSeconds 3600 and priceLimit
 * 699. Reads must keep this exact order, because each value is taken in turn from the stream.
 */
package app.game;

import app.game2.NamedTrack;
import app.render.AnimationPlayer;
import app.mesh.Atlas;
import game.entity.Stage;
import mojo.Base;
import mojo.ByteReader;
import mojo.PoolNode;
import mojo.SpriteQuad;

public final class ItemData extends PoolNode {
    public static final int[] flagIds = {1354, 1355, 1356, 1357};
    public static final int[] altFlagIds = {1350, 1351, 1352, 1353};

    /**
     * The 3-bit header gates the title (bit 0), offsetY (bit 1) and currentIndex (bit 2). After
     * one shift, flags & 1 tests bit 1 and (flags >> 1) & 1 tests bit 2, so a header of 5 (binary
     * 101) reads the title and currentIndex but not offsetY.
     */
    public static DialogSequence readItem(ByteReader in) {
        DialogSequence level = new DialogSequence();
        int flags = in.readBits(3) << 1 >> 1;
        if ((flags & 1) != 0) {
            level.title = in.readAsciiString();
        }

        flags >>= 1;
        if ((flags & 1) != 0) {
            level.offsetY = in.readShort();
        }

        if (((flags >> 1) & 1) != 0) {
            level.currentIndex = in.readShort();
        }

        // Each slide has a 4-bit header: bits 0 to 3 gate firstId, secondId, code and thirdId, in
        // that order. The localized text is always read.
        level.steps = new SlideRecord[in.readShort()];
        for (int i = 0; i < level.steps.length; i++) {
            SlideRecord slide = new SlideRecord();
            flags = in.readBits(4) << 1 >> 1;
            if ((flags & 1) != 0) {
                slide.firstId = (short) in.readShort();
            }

            flags >>= 1;
            if ((flags & 1) != 0) {
                slide.secondId = (short) in.readShort();
            }

            flags >>= 1;
            if ((flags & 1) != 0) {
                // A stored byte of 3 gives a code of 5, and 0 gives -1.
                slide.code = (short) ((in.readByte() * 2) - 1);
            }

            if (((flags >> 1) & 1) != 0) {
                slide.thirdId = (short) in.readShort();
            }

            slide.text = Base.NLS(in.readUtf8String());
            level.steps[i] = slide;
        }

        return level;
    }

    public short sortKey = -1;
    public short rowHeight = 5;
    public short columnWidth = 10;
    public short typeId;
    public short cooldownSeconds = 3600;
    public short priceLimit = 699;
    public String title;
    public String description;
    public NamedTrack category;
    public Stage iconRef;
    public short flagsMask;
    public short levelCount;
    public short[] levelCosts;
    public short maxValue;
    public short extraValue;
    public com.android.billingclient.api.o_2[] subItemsA;
    public com.android.billingclient.api.o_2[] subItemsB;
    public boolean hasExtra;
    public int extraCount;
    public DialogSequence stateA;
    public DialogSequence stateB;
    public DialogSequence stateC;
    public DialogSequence stateD;
    public DialogSequence[] stateList;
    public int rangeStart;
    public int rangeEnd;
    public int baseCost;
    public int rank;
    public int minIndex = Integer.MAX_VALUE;
    public int tier;
    public final AnimationPlayer scratchPoint = new AnimationPlayer();
    public float weight;
    public float progress;
    public float ratio;
    public float multiplier;
    public int lastIndex;
    public boolean locked;
    public boolean visible;
    public boolean enabled;

    public static Atlas iconAtlas;
    public static SpriteQuad quadA;
    public static SpriteQuad quadB;

    @Override
    public final void readFrom(ByteReader in) {
        // Both references are indexes into in.objects, so those objects must already be in the
        // reader's table.
        category = (NamedTrack) in.objects[in.readShort()];
        iconRef = (Stage) in.objects[in.readShort()];
        // Bits 0 to 2 gate sortKey, rowHeight and columnWidth. Bit 3 gates the level block, which
        // is read only after the title and description.
        int flags = in.readBits(4) << 1 >> 1;
        if ((flags & 1) != 0) {
            sortKey = (short) in.readByte();
        }

        flags >>= 1;
        if ((flags & 1) != 0) {
            rowHeight = (short) in.readByte();
        }

        flags >>= 1;
        if ((flags & 1) != 0) {
            columnWidth = (short) in.readByte();
        }

        title = Base.NLS(in.readUtf8String());
        description = Base.NLS(in.readUtf8String());
        if (((flags >> 1) & 1) != 0) {
            int rank = in.readBits(1) << 1 >> 1;
            // The local rank hides the field of the same name. The expression sets flagsMask bit 0
            // only when the read bit is 0: with 1, -1 & 1 is 1 and 1 - 1 adds nothing, and with 0
            // it adds 1.
            flagsMask = (short) (flagsMask | (1 - ((-(rank & 1)) & 1)));
            levelCount = (short) in.readShort();
            levelCosts = TileLayer.readTiles(in);
        }

        // One presence bit gates all four pricing values. Without it, maxValue and extraValue stay
        // 0.
        if (in.readBit()) {
            cooldownSeconds = (short) in.readShort();
            priceLimit = (short) in.readShort();
            maxValue = (short) in.readShort();
            extraValue = (short) in.readUnsignedByte();
        }

        // A count of 0 or less leaves the array null rather than empty, and the same holds for
        // subItemsB and stateList.
        int count = in.readShort();
        if (count > 0) {
            subItemsA = new com.android.billingclient.api.o_2[count];
            for (int i = 0; i < subItemsA.length; i++) {
                com.android.billingclient.api.o_2 sub = new com.android.billingclient.api.o_2();
                sub.a = in.readAsciiString();
                sub.b = Base.NLS(in.readUtf8String());
                subItemsA[i] = sub;
            }
        }

        count = in.readShort();
        if (count > 0) {
            subItemsB = new com.android.billingclient.api.o_2[count];
            for (int i = 0; i < subItemsB.length; i++) {
                com.android.billingclient.api.o_2 sub = new com.android.billingclient.api.o_2();
                sub.a = in.readAsciiString();
                sub.b = Base.NLS(in.readUtf8String());
                subItemsB[i] = sub;
            }
        }

        // Each of the four sequences has its own presence bit, so any of them can be null.
        if (in.readBit()) {
            stateA = readItem(in);
        }

        if (in.readBit()) {
            stateB = readItem(in);
        }

        if (in.readBit()) {
            stateC = readItem(in);
        }

        if (in.readBit()) {
            stateD = readItem(in);
        }

        count = in.readShort();
        if (count > 0) {
            stateList = new DialogSequence[count];
            for (int i = 0; i < stateList.length; i++) {
                stateList[i] = readItem(in);
            }
        }
    }
}
