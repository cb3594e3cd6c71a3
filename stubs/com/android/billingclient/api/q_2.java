// Stand-in for the store billing library (its obfuscated names, as BillingManager calls them).
// The store is a plain stand-in: it knows a small catalog and answers every purchase unpaid,
// unless a test itself calls c_2.setPaid(true).
package com.android.billingclient.api;

import java.util.List;

/** The parameters of a product details query. */
public class q_2 {
    final List<b_2> products;

    q_2(List<b_2> products) {
        this.products = products;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private List<b_2> products;

        public Builder b(List<b_2> list) {
            products = list;
            return this;
        }

        public q_2 a() {
            return new q_2(products);
        }
    }

    public static class b_2 {
        final String id;
        final String type;

        b_2(String id, String type) {
            this.id = id;
            this.type = type;
        }

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private String type;

            public Builder b(String productId) {
                id = productId;
                return this;
            }

            public Builder c(String productType) {
                type = productType;
                return this;
            }

            public b_2 a() {
                return new b_2(id, type);
            }
        }
    }
}
