// Stand-in for the store billing library (its obfuscated names, as BillingManager calls them).
// The store is a plain stand-in: it knows a small catalog and answers every purchase unpaid,
// unless a test itself calls c_2.setPaid(true).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A purchase made in the stand-in store: always purchased (state 1) and not acknowledged. */
public class Purchase {
    private final String orderId;
    private final String packageName;
    private final String token;
    private final String sku;

    Purchase(String orderId, String packageName, String token, String sku) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.token = token;
        this.sku = sku;
    }

    public String a() {
        return orderId;
    }

    public List<String> b() {
        return Collections.singletonList(sku);
    }

    public int c() {
        return 1;
    }

    public String d() {
        return token;
    }

    public String e() {
        return packageName;
    }

    public boolean f() {
        return false;
    }
}
