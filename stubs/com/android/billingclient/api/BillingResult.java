// Stand-in for the store billing library (its names, as BillingManager calls them).
// The store is a plain stand-in: it knows a small catalog and answers every purchase unpaid,
// unless a test itself calls BillingClient.setPaid(true).
package com.android.billingclient.api;

/** A billing result: its response code. */
public class BillingResult {
    private final int code;

    BillingResult(int code) {
        this.code = code;
    }

    public int getResponseCode() {
        return code;
    }
}
