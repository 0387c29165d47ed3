/*
 * Pairs a store token with a result code; completed purchases use code 0.
 */
package mojo.iap;

import mojo.Base;

public final class PurchaseTransaction extends Base {
    public String token;
    public int code;
}
