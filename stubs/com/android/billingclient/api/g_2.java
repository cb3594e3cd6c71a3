// Stand-in for the store billing library (its obfuscated names, as BillingManager calls them).
// The store is a plain stand-in: it knows a small catalog and answers every purchase unpaid,
// unless a test itself calls c_2.setPaid(true).
package com.android.billingclient.api;

/** A billing result: its response code. */
public class g_2 {
    private final int code;

    g_2(int code) {
        this.code = code;
    }

    public int b() {
        return code;
    }
}
