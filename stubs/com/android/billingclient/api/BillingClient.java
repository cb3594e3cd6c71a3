// Stand-in for the store billing library (its names, as BillingManager calls them).
// The store is a plain stand-in: it knows a small catalog and answers every purchase unpaid,
// unless a test itself calls BillingClient.setPaid(true).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The billing client. Response codes: 0 ok, 1 user cancelled, 4 item unavailable, 8 item not owned. */
public class BillingClient {
    static final Map<String, String> CATALOG = new LinkedHashMap<String, String>();
    static {
        CATALOG.put("credits_30000", "$0.99");
        CATALOG.put("credits_100000", "$2.99");
        CATALOG.put("credits_400000", "$9.99");
    }
    private static boolean paid = false;
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<Purchase>());
    private static int orders = 0;

    private final PurchasesUpdatedListener listener;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Whether the next purchase flows are paid. For tests only: the store answers unpaid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases are enabled: nothing to do in the stand-in. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Connects: always succeeds. */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(0));
    }

    /** The purchase flow; its outcome goes to the purchases listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.products.get(0).details.getProductId();
        if (!CATALOG.containsKey(sku)) {
            return new BillingResult(4);
        }
        if (!paid) {
            listener.onPurchasesUpdated(new BillingResult(1), null);
        } else {
            Purchase purchase = new Purchase("GPA." + (++orders), activity.getPackageName(), "token-" + sku + "-" + orders, sku);
            owned.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(0), Collections.singletonList(purchase));
        }
        return new BillingResult(0);
    }

    /** Product details for the queried ids the catalog holds. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> list = new ArrayList<ProductDetails>();
        for (QueryProductDetailsParams.Product product : params.products) {
            String price = CATALOG.get(product.id);
            if (price != null && "inapp".equals(product.type)) {
                list.add(new ProductDetails(product.id, price));
            }
        }
        listener.onProductDetailsResponse(new BillingResult(0), list);
    }

    /** The purchases bought and not yet consumed. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(0), new ArrayList<Purchase>(owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.token)) {
                    owned.remove(purchase);
                    listener.onConsumeResponse(new BillingResult(0), params.token);
                    return;
                }
            }
        }
        listener.onConsumeResponse(new BillingResult(8), params.token);
    }
}
