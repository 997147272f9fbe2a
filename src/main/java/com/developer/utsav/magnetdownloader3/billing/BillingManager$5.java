package com.developer.utsav.magnetdownloader3.billing;

/**
 * Consumes one purchase token; run through BillingManager.executeRequest.
 */
public final class BillingManager$5 implements Runnable {

    private final BillingManager manager;
    private final String token;
    private final BillingManager$4 listener;

    public BillingManager$5(BillingManager manager, String token, BillingManager$4 listener) {
        this.manager = manager;
        this.token = token;
        this.listener = listener;
    }

    @Override
    public void run() {
        manager.client.consume(token, listener);
    }
}
