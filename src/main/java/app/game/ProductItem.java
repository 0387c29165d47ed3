package app.game;

import mojo.iap.Product;

/**
 * One store row as StoreActivity.readFrom reads it, plus the products refreshPrices looks up for
 * the player's current ownership tier.
 */
public final class ProductItem {
    /** Ownership tier this row sells; the row is locked once the player's tier reaches it. */
    public int tier;
    public int normalColor;
    public int fallbackPadding;
    public int discountPadding;
    public int frameTile;
    public int meshIndex;
    public int shadowMeshIndex;
    public String title;
    public String priceFormat;
    /** Text PurchaseScreen shows when this row's purchase succeeds. */
    public String fallbackStoreId;
    public int rowIndex;
    public boolean reached;
    public Product primaryProduct;
    public Product secondaryProduct;
}
