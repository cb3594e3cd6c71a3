// Stand-in for the store billing library (its obfuscated names, as BillingManager calls them).
// The store is a plain stand-in: it knows a small catalog and answers every purchase unpaid,
// unless a test itself calls c_2.setPaid(true).
package com.android.billingclient.api;

/** Hears whether the connection was made (a) or lost (b). */
public interface e_2 {
    void a(g_2 billingResult);

    void b();
}
