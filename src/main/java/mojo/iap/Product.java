/*
 * Describes a purchasable item and looks items up by product id or store id in the static products
 * table, which must be assigned before any lookup.
 */
package mojo.iap;

import mojo.Base;
import mojo.Platform;

import proguard.annotation.Keep;

@Keep
public class Product extends Base {
	public static Product[] products;

	public static Product findByProductId(String productId) {
		Product product;
		
		final int count = products.length;
		for (int i = 0; i < count; i++) {
			product = products[i];
			// A linear scan that returns the first match, or null when nothing matches.
			if (Platform.objectsEqual(productId, product.productId)) return product;
		}
		return null;
	}
	
    public static Product findByStoreId(String storeId) {
		Product product;
		
		final int count = products.length;
		for (int i = 0; i < count; i++) {
			product = products[i];
			if (Platform.objectsEqual(storeId, product.storeId)) return product;
		}
		return null;
	}
	
	public byte kind;
	public boolean consumable;
	public int priceCents;
	public String productId;
	public String storeId;
	public String description;
}
