// Stand-in for the store billing library (its names, as BillingManager calls them).
// The store is a plain stand-in: it knows a small catalog and answers every purchase unpaid,
// unless a test itself calls BillingClient.setPaid(true).
package com.android.billingclient.api;

/** The parameters of a consume: the purchase token. */
public class ConsumeParams {
    final String token;

    ConsumeParams(String token) {
        this.token = token;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String token;

        public Builder setPurchaseToken(String purchaseToken) {
            token = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(token);
        }
    }
}
