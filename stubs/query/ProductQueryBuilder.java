// Stand-in for Google Play Billing Library internals (obfuscated name kept as the app calls it).
package query;

import com.google.android.gms.internal.play_billing.e_2;

/** Builder of the product details query: the products in b. */
public final class ProductQueryBuilder {
   public e_2 b;
}
