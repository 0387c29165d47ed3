// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

/** Legacy product details; the app never builds any. */
public final class SkuDetails {
}
