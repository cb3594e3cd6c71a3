// Stand-in for the store billing library (its obfuscated names, as BillingManager calls them).
// The store is a plain stand-in: it knows a small catalog and answers every purchase unpaid,
// unless a test itself calls c_2.setPaid(true).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The billing client. Response codes: 0 ok, 1 user cancelled, 4 item unavailable, 8 item not owned. */
public class c_2 {
    static final Map<String, String> CATALOG = new LinkedHashMap<String, String>();
    static {
        CATALOG.put("credits_30000", "$0.99");
        CATALOG.put("credits_100000", "$2.99");
        CATALOG.put("credits_400000", "$9.99");
    }
    private static boolean paid = false;
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<Purchase>());
    private static int orders = 0;

    private final p_2 listener;

    c_2(p_2 listener) {
        this.listener = listener;
    }

    /** Whether the next purchase flows are paid. For tests only: the store answers unpaid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static Builder c(Context context) {
        return new Builder();
    }

    public static class Builder {
        private p_2 listener;

        public Builder c(p_2 listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases are enabled: nothing to do in the stand-in. */
        public Builder b() {
            return this;
        }

        public c_2 a() {
            return new c_2(listener);
        }
    }

    /** Connects: always succeeds. */
    public void f(e_2 stateListener) {
        stateListener.a(new g_2(0));
    }

    /** The purchase flow; its outcome goes to the purchases listener. */
    public g_2 b(Activity activity, f_2 params) {
        String sku = params.products.get(0).details.b();
        if (!CATALOG.containsKey(sku)) {
            return new g_2(4);
        }
        if (!paid) {
            listener.a(new g_2(1), null);
        } else {
            Purchase purchase = new Purchase("GPA." + (++orders), activity.getPackageName(), "token-" + sku + "-" + orders, sku);
            owned.add(purchase);
            listener.a(new g_2(0), Collections.singletonList(purchase));
        }
        return new g_2(0);
    }

    /** Product details for the queried ids the catalog holds. */
    public void d(q_2 params, n_2 listener) {
        List<m_2> list = new ArrayList<m_2>();
        for (q_2.b_2 product : params.products) {
            String price = CATALOG.get(product.id);
            if (price != null && "inapp".equals(product.type)) {
                list.add(new m_2(product.id, price));
            }
        }
        listener.a(new g_2(0), list);
    }

    /** The purchases bought and not yet consumed. */
    public void e(r_2 params, o_2 listener) {
        listener.a(new g_2(0), new ArrayList<Purchase>(owned));
    }

    public void a(h_2 params, i_2 listener) {
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.d().equals(params.token)) {
                    owned.remove(purchase);
                    listener.a(new g_2(0), params.token);
                    return;
                }
            }
        }
        listener.a(new g_2(8), params.token);
    }
}
