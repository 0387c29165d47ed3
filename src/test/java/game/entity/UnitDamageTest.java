package game.entity;

import static org.junit.Assert.assertEquals;

import mojo.PoolNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitDamageTest {
    private Unit unit;

    @Before
    public void setUp() {
        // Damage type 284 looks up its resistance table in the pool: bit 3 takes half damage.
        PoolNode.pool = new PoolNode[300];
        BitmaskGain gain = new BitmaskGain();
        gain.mask = 1 << 3;
        gain.gains[3] = 0.5F;
        PoolNode.pool[284] = gain;
        unit = new Unit() { };
        // no hit flash, no hit or move animation
        unit.effectChance = 0;
        unit.healRate = 0;
        unit.moveAnimId = -1;
        unit.health = 40.0F;
    }

    @Test
    public void damageIsScaledByResistanceAndCappedByHealth() {
        unit.layerMask = 1 << 3;
        assertEquals(15.0F, unit.applyEffect(null, 284, 30.0F, -1), 1e-4F);
        assertEquals(25.0F, unit.health, 1e-4F);
        // A hit larger than what is left takes only the remaining health.
        assertEquals(25.0F, unit.applyEffect(null, 284, 100.0F, -1), 1e-4F);
        assertEquals(0.0F, unit.health, 1e-4F);
        assertEquals(0.0F, unit.applyEffect(null, 284, 10.0F, -1), 1e-4F);
    }

    @Test
    public void unresistedLayerTakesFullDamage() {
        unit.layerMask = 1 << 4;
        assertEquals(30.0F, unit.applyDamage(null, 30.0F), 1e-4F);
        assertEquals(10.0F, unit.health, 1e-4F);
    }
}
