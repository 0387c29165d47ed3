/*
 * Shows a product's description in the normal label, or in a fallback label made on first need
 * when the normal measurer rejects the text. When selected, draw adds a Clipping bar under the
 * label. setProduct must run before draw, since currentLabel starts null.
 */
package app.game;

import n2.Settings;
import app.widget.TextLabel;
import app.widget.TextMeasurer;
import mojo.Clipping;
import mojo.Platform;
import mojo.iap.Product;

public final class ProductRow {
    public TextLabel currentLabel;
    public TextLabel normalLabel;
    public TextLabel fallbackLabel;
    public String productId;
    public int padding;
    public boolean selected;

    public final void draw(int x, int y, int anchor) {
        currentLabel.moveTo(x, y, anchor);
        TextLabel label;
        if (selected) {
            label = currentLabel;
            // The bar assumes the label ends at x, reaching 4 px past each side, at 4 below the
            // label's vertical middle.
            int left = x - label.width;
            label = currentLabel;
            int labelHeight = label.height;
            int top = y - labelHeight / 2;
            Clipping.draw(padding, left - 4, top + 4, label.width + 8, 2.0F);
            label = currentLabel;
            label.setIndex(padding);
        }
    }

    public final void setProduct(Product product) {
        String newId = product.description;
        // An unchanged description only reapplies padding through setIndex; productId caches the
        // last text shown.
        if (Platform.objectsEqual(productId, newId)) {
            currentLabel.setIndex(padding);
        } else {
            productId = newId;
            currentLabel = normalLabel;
            TextMeasurer measurer = currentLabel.measurer;
            Settings chars = TextMeasurer.charBuffer;
            chars.length = 0;
            chars.append(newId);
            if (measurer.canBreakAt(chars.chars, chars.length)) {
                currentLabel = normalLabel;
            } else {
                // the default font cannot show this text, fall back to font 17
                if (fallbackLabel == null) {
                    // The fallback renderer comes from registry slot 17 and is reused on later
                    // calls.
                    TextMeasurer[] arr = TextMeasurer.registry;
                    TextMeasurer font = arr[17];
                    fallbackLabel = font.createRenderer();
                }
                currentLabel = fallbackLabel;
            }
            currentLabel.setIndex(padding);
            String normal;
            // A null description is shown as empty text.
            if (newId == null) {
                normal = "";
            } else {
                normal = newId;
            }
            currentLabel.setText(0x80, normal);
        }
    }
}
