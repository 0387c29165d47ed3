/*
 * A purchase-offer screen whose text is read from a byte stream. readFrom fills productIds with
 * localized lines, and buildMenu shows the first line as a header and each later non-empty line
 * beneath it. Choosing YEP starts a purchase of the "trial" product when billing is available: it
 * shows a waiting overlay, records the store id, and defers the request to run() through the game
 * loop. Billing results arrive in handleEvent as type 5 transactions. Closing the result overlay
 * closes the screen.
 */
package app.data;

import android.text.TextUtils;

import app.ui.BoxLayout;
import app.ui.Button;
import app.ui.Container;
import app.ui.Container2;
import app.ui.LayoutParams;

import app.widget.TextMeasurer;

import mojo.Base;
import mojo.ByteReader;
import mojo.GameApp;
import mojo.Platform;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import mojo.iap.PurchaseTransaction;

public final class TrialPurchaseDialog extends BaseScreen {

    public String[] productIds;
    /**
     * Store id of the request started from this screen. It is cleared in onResume, and only while
     * it is set does a billing result show a message.
     */
    public String productId;

    @Override
    public final void onSuspend() {
        super.onSuspend();
        restoreScreen();
    }

    @Override
    public final void buildContent(Container2 menu) {
        addTextButton(menu, 2, Base.NLS("NO"), null, -858993460);
        addIconButton(menu, 1, Base.NLS("YEP!"), null);
    }

    @Override
    public final void buildMenu(Container2 menu, Container panel) {
        // The inset is textPadding percent of the screen width.
        int size = GameApp.width * app.data.GameApp.textPadding / 100;
        setPanelBounds(panel, app.data.GameApp.accentColor, size, 96, size);

        Button content = new Button();
        content.eventType = 1;
        content.anchor = LayoutParams.DEFAULT;
        content.addListener(this);
        panel.add(content);

        content.layout = new BoxLayout(app.data.GameApp.iconSize, 2);
        LayoutParams headerParams = getCachedFrame(0, 3);
        LayoutParams lineParams = getCachedFrame(1, 3);
        TextMeasurer lineFont = app.data.GameApp.fontLabel;
        TextMeasurer headerFont = app.data.GameApp.fontOverlay;
        // buildMenu needs readFrom to have supplied at least one line, which it uses as the
        // header.
        String header = productIds[0];
        newLabelButton(app.data.GameApp.iconOffset, header, headerFont, content, headerParams);
        for (int i = 1; i < productIds.length; ++i) {
            String line = productIds[i];
            // Empty lines are not shown.
            if (!TextUtils.isEmpty(line)) {
                newCappedButton(app.data.GameApp.colSpacing, line, lineFont, content, lineParams);
            }
        }
    }

    @Override
    public final void handleEvent(int type, Object source, Object value) {
        if (source == overlayScreen) {
            close();
            return;
        }
        if (source instanceof PurchaseService) {
            if (type == 5) {
                PurchaseTransaction transaction = (PurchaseTransaction) value;
                if ("trial".equals(transaction.token)) {
                    // A transaction code of 0 means success, and only then does the game get the
                    // input event.
                    boolean succeeded = transaction.code == 0;
                    if (succeeded) GameApp.current.onInput(app.data.GameApp.gapY, false);
                    if (productId != null) {
                        showOverlay(Base.NLS(succeeded ? "Thank you for your support!" : "Purchase Failed"), false);
                    }
                }
            }
            return;
        }
        super.handleEvent(type, source, value);
    }

    @Override
    public final void readFrom(ByteReader reader) {
        hasMenu = true;
        // Format: an unsigned 16-bit count (0 to 65535) followed by that many ASCII strings. A
        // count of 0 reuses the shared empty array instead of allocating one.
        int count = reader.readUnsignedShort();
        String[] lines = count == 0 ? ByteReader.EMPTY_STRINGS : new String[count];
        for (int i = 0; i < count; ++i) {
            lines[i] = reader.readAsciiString();
        }
        productIds = Base.NLS(lines);
    }

    @Override
    public final void onItemChosen(int item) {
        // Only the low 8 bits of the item are compared.
        switch (item & 255) {
            case 1: {
                Product product = Product.findByProductId("trial");
                PurchaseService service = Platform.getBillingManager();
                // All three conditions must hold; otherwise the user sees "Service Unavailable"
                // and nothing is requested.
                if (product != null && service != null && service.canMakePayments()) {
                    showOverlay(Base.NLS("Requesting Purchase..."), true);
                    productId = product.storeId;
                    // The request itself runs later in run(), which reads the productId stored
                    // just above.
                    GameApp.gameLoop.invokeLater(this);
                    return;
                }
                showOverlay(Base.NLS("Service Unavailable"), false);
                return;
            }
            case 2: {
                goBack();
                return;
            }
        }
    }

    @Override
    public final void run() {
        Platform.getBillingManager().requestPurchase(productId);
    }

    @Override
    public final void onResume() {
        productId = null;
        super.onResume();
    }
}
