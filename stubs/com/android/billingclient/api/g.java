package com.android.billingclient.api;

/**
 * Stand-in for the billing library's purchase: a() is its purchase token. Only a test's own call
 * (BillingClient.setPurchasesForTest) makes the billing stand-in return one.
 */
public class g {
    private final String token;
    private final String sku;

    public g(String token, String sku) {
        this.token = token;
        this.sku = sku;
    }

    public String a() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase{" + sku + ", " + token + "}";
    }
}
