// Stand-in for the store billing library (its names, as BillingManager calls them).
// The store is a plain stand-in: it knows a small catalog and answers every purchase unpaid,
// unless a test itself calls BillingClient.setPaid(true).
package com.android.billingclient.api;

/** A product's store details: its id (getProductId) and its one-time offer (getOneTimePurchaseOfferDetails). */
public class ProductDetails {
    private final String id;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String id, String price) {
        this.id = id;
        this.offer = new OneTimePurchaseOfferDetails(price);
    }

    public String getProductId() {
        return id;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String price;

        OneTimePurchaseOfferDetails(String price) {
            this.price = price;
        }

        /** The formatted price, e.g. "$0.99". */
        public String getFormattedPrice() {
            return price;
        }
    }
}
