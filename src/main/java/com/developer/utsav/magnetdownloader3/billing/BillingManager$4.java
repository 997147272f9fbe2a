package com.developer.utsav.magnetdownloader3.billing;

import com.android.billingclient.api.BillingClient;

/**
 * Hears that a purchase was consumed and tells the manager's listener.
 */
public final class BillingManager$4 implements BillingClient.ConsumeListener {

    private final BillingManager manager;

    public BillingManager$4(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {
        manager.listener.onConsumeFinished(purchaseToken, responseCode);
    }
}
