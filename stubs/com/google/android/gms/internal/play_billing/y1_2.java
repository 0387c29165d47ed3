// Stand-in for the billing library's bundled protobuf UTF-8 helper (obfuscated name kept).
package com.google.android.gms.internal.play_billing;

import app.store.ProductDetails;

/** The UTF-8 processor in use. */
public final class y1_2 {
   public static ProductDetails a;
}
