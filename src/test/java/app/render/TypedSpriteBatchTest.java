package app.render;

import static org.junit.Assert.assertEquals;

import app.game2.AnimationSet;
import app.game2.FrameTransform;
import app.game2.Joint;
import app.game2.PackedTrack;
import app.game2.Track;
import game.entity.GameWorld2;
import org.junit.Test;

public class TypedSpriteBatchTest {
    private static PackedTrack sprite(float x) {
        FrameTransform transform = new FrameTransform();
        transform.kind = 121;
        transform.tx = x;
        PackedTrack track = new PackedTrack();
        track.type = 112;
        track.transform = transform;
        // radius 10 around x
        track.initial = 10;
        return track;
    }

    @Test
    public void spansListOnlyTheSpritesAViewStartingThereMeets() {
        AnimationSet set = new AnimationSet();
        set.tracks = new Track[] {sprite(300), sprite(0), sprite(50)};
        Joint joint = new Joint();
        joint.animation = set;
        joint.trackCount = 3;
        GameWorld2.viewWidth = 100;
        TypedSpriteBatch batch = new TypedSpriteBatch(1);
        batch.init(joint, null);

        assertEquals(3, batch.count);
        // sorted by left edge: -10..10, 40..60, 290..310
        assertEquals(290, batch.sprites[2].left);
        // a view from 5 meets the first two, one from 30 only the second
        assertEquals(2 << 16 | 0, batch.findSpan(5));
        assertEquals(1 << 16 | 1, batch.findSpan(30));
        // nothing lies between 60 and 190, and the third is met from 190 on
        assertEquals(0, batch.findSpan(100));
        assertEquals(1 << 16 | 2, batch.findSpan(200));
    }
}
