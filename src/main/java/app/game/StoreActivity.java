/*
 * Runs the store screen. readFrom loads one ProductItem per row from the stream. onSuspend builds
 * the scene once (header, a vertical list of StoreItem rows and a tiled footer), and on every
 * entry resets the selection and calls refreshPrices. refreshPrices resolves the purchasable
 * products for the player's current level and sets the static hasDiscount flag; it updates the
 * rows at once when stateFlags bit 2 is set, and otherwise leaves refreshPending for onFocusLost.
 * Taps, key flags and row events move the selection, open the shared PurchaseScreen through
 * ActivityPair, or leave with goBack.
 */
package app.game;

import app.config.ViewportScaler;
import app.data.GameApp;
import app.game2.GameScreen;
import app.game2.GameUtils;
import n2.Settings;
import app.ui.BoxLayout;
import app.ui.Container;
import app.ui.Container2;
import app.ui.TouchState;
import app.ui.Widget;
import util.MathUtil;
import mojo.Activity;
import mojo.ActivityPair;
import mojo.Base;
import mojo.ByteReader;
import mojo.GlRenderer;
import mojo.Texture;
import mojo.iap.Product;
import mojo.iap.PurchaseService;

public final class StoreActivity extends Activity {
    public static StoreActivity instance;
    /**
     * Set by refreshPrices: true when some row not yet reached offers its suffixed product at a
     * lower price than its primary product.
     */
    public static boolean hasDiscount;

    public ProductItem[] items;
    public int itemCount;

    /**
     * Row views indexed by ProductItem.rowIndex; onSuspend fills them in stream order.
     */
    public final StoreItem[] itemViews = new StoreItem[2];

    public int phase; // input gesture phase: 0=idle, 1=dragging
    public StoreItem selectedItem;
    public TextureBuilder footer;

    public Container2 scene;
    public ProductCell header;
    /**
     * Set when refreshPrices could not update the rows yet; onFocusLost clears it and applies the
     * update.
     */
    public boolean refreshPending;
    public Container listView;

    // becomes 1 once the products for cachedCurrency have been looked up
    public int cachedLevel;
    /**
     * Player level the cached products were resolved for; -1 means none yet.
     */
    public int cachedCurrency = -1;

    /**
     * Returns a product only when the player's level is below the row's tier. Tier 1 maps to
     * standard, and tier 2 maps to deluxe from level 0 or to upgrade from level 1. So level 1 with
     * tier 2 gives upgrade, while level 2 with tier 2, or tier 3 at any level, gives null.
     */
    public static Product productForTier(int level, int tier) {
        Product product = null;
        String productKey = null;
        if(level < tier) {
            if(tier == 1) {
                productKey = "standard";
            } else if(tier == 2 && level == 0) {
                productKey = "deluxe";
            } else if(tier == 2 && level == 1) {
                productKey = "upgrade";
            }
        }
        if(productKey != null) {
            product = Product.findByProductId(productKey);
        }
        return product;
    }

    /**
     * Looks up the product whose id is the given id followed by _1, so deluxe becomes deluxe_1;
     * null stays null. The buffer is shared, so its length is reset before appending.
     */
    public static Product suffixedProduct(Product product) {
        Product result = product;
        if(result != null) {
            Settings buffer = GameUtils.stringBuffer;
            buffer.length = 0;
            buffer.append(result.productId);
            buffer.appendChar('_');
            buffer.appendInt(1);
            result = Product.findByProductId(buffer.toString());
        }
        return result;
    }

    public final void selectItem(StoreItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public final void readFrom(ByteReader input) {
        instance = this;
        // The field order must match the stream exactly: tier byte, three ints, frame tile, one
        // int read and dropped to stay aligned, two mesh shorts, then three strings passed through
        // NLS.
        items = new ProductItem[input.readShort()];
        for(int i = 0; i < items.length; i++) {
            ProductItem item = new ProductItem();
            item.tier = input.readByte();
            item.normalColor = input.readInt();
            item.fallbackPadding = input.readInt();
            item.discountPadding = input.readInt();
            item.frameTile = input.readInt();
            input.readInt();
            item.meshIndex = input.readShort();
            item.shadowMeshIndex = input.readShort();
            item.title = Base.NLS(input.readUtf8String());
            item.priceFormat = Base.NLS(input.readUtf8String());
            item.fallbackStoreId = Base.NLS(input.readUtf8String());
            items[i] = item;
        }
    }

    @Override
    public final void onViewportChanged(int width, int height) {
        // Before onSuspend has built the scene there is nothing to lay out.
        if(scene != null) {
            relayout();
        }
    }

    @Override
    public final void onSuspend() {
        // The scene and rows are built only on the first entry; later entries reuse them.
        if(scene == null) {
            scene = new Container2();
            scene.touchState = new TouchState();
            header = GameApp.instance.createView(scene, this, 0);
            listView = new Container();
            listView.layout = new BoxLayout(60, 1);
            itemCount = 0;
            for(int i = 0; i < items.length; i++) {
                ProductItem desc = items[i];
                StoreItem itemView = new StoreItem();
                itemView.item = desc;
                itemView.setEnabled(true);
                itemView.titleLabel = GameApp.fontMenu.createRenderer();
                itemView.priceLabel = GameApp.fontHint.createRenderer();
                itemView.titleLabel.setText(128, desc.title);
                itemView.titleLabel.setIndex(desc.normalColor);
                String priceText = itemView.priceLabel.measurer.wrapText(704, desc.priceFormat);
                itemView.priceLabel.setText(16, priceText);
                itemView.priceLabel.setIndex(desc.normalColor);
                itemView.primaryButton.normalLabel = GameApp.fontHint.createRenderer();
                itemView.primaryButton.currentLabel = itemView.primaryButton.normalLabel;
                itemView.secondaryButton.normalLabel = GameApp.fontHint.createRenderer();
                itemView.secondaryButton.currentLabel = itemView.secondaryButton.normalLabel;
                // Event type 1 makes handleEvent treat a click on this row as a purchase request.
                itemView.eventType = 1;
                itemView.addListener(this);
                itemView.index = itemCount;
                desc.rowIndex = itemCount;
                itemViews[itemCount] = itemView;
                itemCount++;
                listView.add(itemView);
            }
            scene.add(listView);
            // The footer tiles one texture, using its pixel width as the cell size and the same
            // texture for top and bottom.
            Texture blockTexture = GameUtils.loadTexture(1089);
            TextureBuilder tiledBg = new TextureBuilder();
            footer = tiledBg;
            tiledBg.cell = blockTexture.widthPx;
            tiledBg.topTiles = blockTexture;
            tiledBg.bottomTiles = blockTexture;
            tiledBg.color = 0x60111111;
            relayout();
        }
        // Clearing first, then selecting the first row, puts the selection back at the top on
        // every entry.
        selectedItem = null;
        selectItem(itemViews[0]);
        refreshPrices();
        scene.layoutChildren();
        scene.add(header);
        scene.add(listView);
        relayout();
        app.billing.PlayBillingService billing = mojo.Platform.getBillingManager();
        // Purchases made here reach the hub, which raises the ownership tier.
        if(billing != null) {
            billing.ensureListener(GameActivity.instance);
        }
    }

    @Override
    public final void onFocusGained() {
    }

    @Override
    public final void onFocusLost() {
        if(refreshPending) {
            refreshPending = false;
            updateItemViews();
        }
    }

    @Override
    public final void onEnter() {
        {
            ViewportScaler scaler = ViewportScaler.current;
            GlRenderer.setTintColor(GameUtils.normalMatrix);
            scaler.source.setTransform(scaler.transform);
            GlRenderer.markStateDirty();
        }
        // The renderer is reset to the viewport transform first; then the footer is drawn and the
        // scene after it.
        GlRenderer.setDepthFunc(footer.color);
        GlRenderer.setOffset(0f, 0f);
        footer.draw();
        scene.onRemoved();
    }

    @Override
    public final void onTick() {
        scene.onUpdate();
    }

    @Override
    public final void onPointerMove(int x, int y) {
        if(phase == 1) {
            scene.onPointerDragged(x, y);
        }
    }

    @Override
    public final void onPointerDown(int x, int y) {
        // phase becomes 1 only if a widget captured the press. A press that no widget takes counts
        // as a tap on empty space, and its release in onPointerUp leaves the store.
        phase = 0;
        scene.onPointerPressed(x, y);
        if(scene.isCaptured()) {
            phase = 1;
        }
    }

    @Override
    public final void onPointerUp(int x, int y) {
        switch(phase) {
            case 0:
                goBack();
                break;
            case 1:
                scene.onPointerReleased(x, y);
                break;
        }
        phase = 0;
    }

    @Override
    public final void onFlagSet(int source, int keyCode) {
        // Key 11 moves the selection back one row and key 12 forward one.
        switch(keyCode) {
            case 11:
                moveSelection(-1);
                break;
            case 12:
                moveSelection(1);
                break;
        }
    }

    @Override
    public final void onFlagCleared(int source, int keyCode) {
        switch(keyCode) {
            // On release of key 13, the suffixed product of the selected unlocked row is opened in
            // the shared PurchaseScreen. The row's fallback store id is passed along and
            // fallbackUsed is reset.
            case 13:
                if(selectedItem != null && !selectedItem.locked) {
                    Product product = selectedItem.item.secondaryProduct;
                    if(product != null) {
                        if(PurchaseScreen.instance == null) {
                            PurchaseScreen.instance = new PurchaseScreen();
                        }
                        PurchaseScreen purchase = PurchaseScreen.instance;
                        String storeId = product.storeId;
                        String fallbackId = selectedItem.item.fallbackStoreId;
                        purchase.productId = storeId;
                        purchase.fallbackId = fallbackId;
                        purchase.fallbackUsed = false;
                        ActivityPair.install(this, purchase);
                    }
                }
                break;
            case 2:
                goBack();
                break;
        }
    }

    @Override
    public final void onChildAdded(Activity child) {
        // The screen is created here if needed so the comparison has an instance. When the child
        // is the purchase screen and it reports fallbackUsed, the store closes too.
        if(PurchaseScreen.instance == null) {
            PurchaseScreen.instance = new PurchaseScreen();
        }
        if(child == PurchaseScreen.instance && PurchaseScreen.instance.fallbackUsed) {
            goBack();
        }
    }

    @Override
    public final void onResume() {
    }

    public final void moveSelection(int direction) {
        if(selectedItem == null) {
            selectItem(itemViews[0]);
            return;
        }
        // The index is clamped to the rows that exist. With 2 rows, index 1 and direction +1 gives
        // clamp(2, 0, 1) = 1, so nothing changes.
        int newIndex = MathUtil.clamp(selectedItem.index + direction, 0, itemCount - 1);
        if(newIndex != selectedItem.index) {
            selectItem(itemViews[newIndex]);
        }
    }

    public final void refreshPrices() {
        int level = GameActivity.instance.playerState.getKind();
        // Products are resolved again only on the first call or when the player's level has
        // changed since the last lookup.
        boolean changed = cachedLevel != 1 || cachedCurrency != level;
        if(changed) {
            cachedLevel = 1;
            cachedCurrency = level;
            for(int i = 0; i < items.length; i++) {
                ProductItem item = items[i];
                item.reached = level >= item.tier;
                Product primary = productForTier(level, item.tier);
                Product secondary = suffixedProduct(primary);
                item.primaryProduct = primary;
                item.secondaryProduct = secondary;
            }
        }
        {
            boolean result = false;
            int i = 0;
            while(i < items.length) {
                ProductItem item = items[i];
                boolean reached = item.reached;
                Product primary = item.primaryProduct;
                Product secondary = item.secondaryProduct;
                // A discount counts only for rows not yet reached whose primary and suffixed
                // products both exist. For example, primary 499 cents against suffixed 299 sets
                // the flag.
                result = result | (!reached
                        && primary != null
                        && secondary != null
                        && primary.priceCents > secondary.priceCents);
                i++;
            }
            hasDiscount = result;
        }
        refreshPending = true;
        // Rows are updated now only when stateFlags bit 2 is set; otherwise the update waits for
        // onFocusLost.
        if((stateFlags & 2) != 0) {
            refreshPending = false;
            updateItemViews();
        }
    }

    public final void updateItemViews() {
        int level = GameActivity.instance.playerState.getKind();
        for(int i = 0; i < items.length; i++) {
            ProductItem desc = items[i];
            StoreItem itemView = itemViews[desc.rowIndex];
            // Rows whose tier the level has reached are locked and keep their buttons untouched.
            itemView.locked = level >= desc.tier;
            if(itemView.locked) {
                continue;
            }
            Product primary = itemView.item.primaryProduct;
            Product secondary = itemView.item.secondaryProduct;
            // A row can be sold only if both products exist and the suffixed one has a
            // description.
            itemView.available = primary != null && secondary != null && secondary.description != null;
            if(itemView.available) {
                boolean discounted = primary.priceCents > secondary.priceCents;
                itemView.discounted = discounted;
                // With a discount both buttons are set: the primary product, selected, with
                // discountPadding, and the suffixed one with fallbackPadding. Otherwise only the
                // primary button is set, with normalColor as its padding.
                if(discounted) {
                    itemView.primaryButton.padding = itemView.item.discountPadding;
                    itemView.primaryButton.selected = true;
                    itemView.primaryButton.setProduct(primary);
                    itemView.secondaryButton.padding = itemView.item.fallbackPadding;
                    itemView.secondaryButton.selected = false;
                    itemView.secondaryButton.setProduct(secondary);
                } else {
                    itemView.primaryButton.padding = itemView.item.normalColor;
                    itemView.primaryButton.selected = false;
                    itemView.primaryButton.setProduct(primary);
                }
            }
        }
    }

    public final void relayout() {
        int screenWidth = mojo.GameApp.width;
        int screenHeight = mojo.GameApp.height;
        int footerHeight = screenWidth / 2;
        // The scene covers the whole screen and the footer is rebuilt to the same size, so both
        // follow viewport changes.
        scene.setBounds(0, 0, screenWidth, screenHeight);
        scene.screenChanged();
        footer.rebuild(screenWidth, screenHeight, 1);
    }

    @Override
    public final void handleEvent(int eventId, Object source, Object data) {
        if(source instanceof Widget) {
            Widget widget = (Widget) source;
            // Only the low byte of eventType picks the action. 0 leaves the store, and 1 starts a
            // purchase for the clicked row the same way key 13 does for the selected row.
            switch(widget.eventType & 0xFF) {
                case 0:
                    goBack();
                    break;
                case 1: {
                    StoreItem itemView = (StoreItem) source;
                    if(!itemView.locked) {
                        Product product = itemView.item.secondaryProduct;
                        if(product != null) {
                            if(PurchaseScreen.instance == null) {
                                PurchaseScreen.instance = new PurchaseScreen();
                            }
                            PurchaseScreen purchase = PurchaseScreen.instance;
                            String storeId = product.storeId;
                            String fallbackId = itemView.item.fallbackStoreId;
                            purchase.productId = storeId;
                            purchase.fallbackId = fallbackId;
                            purchase.fallbackUsed = false;
                            ActivityPair.install(this, purchase);
                        }
                    }
                    break;
                }
            }
        } else if(source instanceof PurchaseService) {
        }
    }
}
