// Stand-in for the store billing library (its obfuscated names, as BillingManager calls them).
// The store is a plain stand-in: it knows a small catalog and answers every purchase unpaid,
// unless a test itself calls c_2.setPaid(true).
package com.android.billingclient.api;

/** A product's store details: its id (b) and its one-time offer (a). */
public class m_2 {
    private final String id;
    private final Offer offer;

    m_2(String id, String price) {
        this.id = id;
        this.offer = new Offer(price);
    }

    public String b() {
        return id;
    }

    public Offer a() {
        return offer;
    }

    public static class Offer {
        private final String price;

        Offer(String price) {
            this.price = price;
        }

        /** The formatted price, e.g. "$0.99". */
        public String a() {
            return price;
        }
    }
}
