// Stand-in for the store billing library (its obfuscated names, as BillingManager calls them).
// The store is a plain stand-in: it knows a small catalog and answers every purchase unpaid,
// unless a test itself calls c_2.setPaid(true).
package com.android.billingclient.api;

/** Hears a consumed purchase. */
public interface i_2 {
    void a(g_2 billingResult, String purchaseToken);
}
