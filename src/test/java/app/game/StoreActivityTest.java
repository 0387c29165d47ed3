/*
 * Checks which product the store sells for each tier given the tier the player owns, and how
 * refreshPrices marks rows as reached and flags a sale. The owned tier lives in a scrambled bit
 * store read through getKind, and GameActivity.instance is set so the store finds that player.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.game2.Scrambler;
import game.entity.NodeGraph;
import mojo.iap.Product;
import org.junit.Before;
import org.junit.Test;

public class StoreActivityTest {

    /**
     * Builds a product whose store id is the product id with "store." in front.
     */
    static Product product(String id, int cents) {
        Product p = new Product();
        p.productId = id;
        p.storeId = "store." + id;
        p.priceCents = cents;
        return p;
    }

    Product standard, deluxe, upgrade, deluxeSale, upgradeFull;
    NodeGraph player;

    @Before
    public void setUp() {
        standard = product("standard", 299);
        deluxe = product("deluxe", 499);
        upgrade = product("upgrade", 299);
        deluxeSale = product("deluxe_1", 299);
        upgradeFull = product("upgrade_1", 299);
        // The "_1" products are the suffixed variants; deluxe_1 costs 299 against deluxe's 499,
        // while upgrade_1 matches upgrade at 299.
        Product.products = new Product[] {standard, deluxe, upgrade, product("standard_1", 299), deluxeSale, upgradeFull};
        player = new NodeGraph();
        player.bits = new Scrambler();
        // Reserves a slot in the bit store for the owned tier; it reads as 0 until set.
        player.keyIndex = player.bits.next();
        GameActivity.instance = new GameActivity();
        GameActivity.instance.playerState = player;
    }

    @Test
    public void eachTierSellsTheProductForTheOwnedLevel() {
        // Arguments are the owned tier and the row's tier: owning nothing, tier 1 sells standard
        // and tier 2 deluxe; owning tier 1, tier 2 sells the upgrade; a row at or below the owned
        // tier gets no product.
        assertSame(standard, StoreActivity.productForTier(0, 1));
        assertSame(deluxe, StoreActivity.productForTier(0, 2));
        assertSame(upgrade, StoreActivity.productForTier(1, 2));
        assertNull(StoreActivity.productForTier(1, 1));
        assertNull(StoreActivity.productForTier(2, 2));
        assertSame(deluxeSale, StoreActivity.suffixedProduct(deluxe));
    }

    @Test
    public void rowsAtOrBelowTheOwnedTierAreReachedAndASaleNeedsACheaperSuffixedPrice() {
        StoreActivity store = new StoreActivity();
        ProductItem first = new ProductItem();
        first.tier = 1;
        ProductItem second = new ProductItem();
        second.tier = 2;
        store.items = new ProductItem[] {first, second};

        store.refreshPrices();
        assertFalse(first.reached);
        assertSame(deluxe, second.primaryProduct);
        assertSame(deluxeSale, second.secondaryProduct);
        // deluxe_1 at 299 is cheaper than deluxe at 499, so the sale flag is set.
        assertTrue(StoreActivity.hasDiscount);

        // Owning the standard tier locks its row and offers the upgrade, which is not on sale.
        player.bits.set(player.keyIndex, 1);
        store.refreshPrices();
        assertTrue(first.reached);
        assertFalse(second.reached);
        assertSame(upgrade, second.primaryProduct);
        // upgrade_1 costs the same 299 as upgrade, so the flag clears.
        assertFalse(StoreActivity.hasDiscount);
        assertEquals(1, player.getKind());
    }
}
