// Stand-in for the store billing library (its obfuscated names, as BillingManager calls them).
// The store is a plain stand-in: it knows a small catalog and answers every purchase unpaid,
// unless a test itself calls c_2.setPaid(true).
package com.android.billingclient.api;

import java.util.List;

/** The parameters of a purchase flow. */
public class f_2 {
    final List<b_2> products;

    f_2(List<b_2> products) {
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

        public f_2 a() {
            return new f_2(products);
        }
    }

    public static class b_2 {
        final m_2 details;

        b_2(m_2 details) {
            this.details = details;
        }

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            private m_2 details;

            public Builder b(m_2 productDetails) {
                details = productDetails;
                return this;
            }

            public b_2 a() {
                return new b_2(details);
            }
        }
    }
}
