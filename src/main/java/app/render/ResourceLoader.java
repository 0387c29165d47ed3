/*
 * Reads one binary block into a static table, chosen by kind: kind 0 fills AtlasRegion.regions
 * with six shorts per region, kind 2 fills Product.products, and any other kind reads nothing.
 */
package app.render;

import app.games.client.AtlasRegion;
import mojo.ByteReader;
import mojo.PoolNode;
import mojo.iap.Product;

public final class ResourceLoader extends PoolNode {
	public final int kind;

	public ResourceLoader(int kind) {
		this.kind = kind;
	}

	@Override
	public final void readFrom(ByteReader source) {
		switch(kind) {
		case 0: {
			int regionCount = source.readUnsignedShort();
			AtlasRegion[] regions = new AtlasRegion[regionCount];

			for(int i = 0; i < regionCount; i++) {
				AtlasRegion region = new AtlasRegion();
				region.imageId = source.readShort();
				region.frameWidth = source.readShort();
				region.frameHeight = source.readShort();
				region.atlasWidth = source.readShort();
				region.atlasHeight = source.readShort();
				region.padding = source.readShort();
				regions[i] = region;
			}

			AtlasRegion.regions = regions;
			// Lookups subtract baseId from an image id, so the first region's id is the base for
			// every index.
			AtlasRegion.baseId = regions[0].imageId;
			return;
		}
		case 2: {
			int count = source.readShort();
			Product[] products = new Product[count];
			for(int i = 0; i < count; i++) {
				Product product = new Product();
				int store = source.readByte();
				// The byte read here and the string read below are consumed but not kept.
				source.readByte();
				product.kind = (byte)store;
				product.productId = source.readAsciiString();
				source.readAsciiString();
				product.storeId = product.productId;
				// Two flag bits: bit 0 marks the product consumable, and bit 1 means a separate
				// store id string follows; otherwise storeId stays equal to productId.
				int flags = source.readBits(2) << 1 >> 1;
				product.consumable = (flags & 1) != 0;
				if((flags >> 1 & 1) != 0) product.storeId = source.readAsciiString();
				products[i] = product;
			}
			Product.products = products;
			return;
		}
		default:
			return;
		}
	}
}
