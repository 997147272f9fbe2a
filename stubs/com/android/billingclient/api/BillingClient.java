package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the billing library's client (billing is not rebuilt): it connects at once, every
 * purchase flow ends unpaid, and it owns no purchases unless a test sets them with
 * setPurchasesForTest. a() tells whether it is ready, b() ends the connection.
 */
public class BillingClient {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    public interface PurchasesListener {
        void onPurchasesUpdated(int responseCode, List<g> purchases);
    }

    public interface ConsumeListener {
        void onConsumeResponse(int responseCode, String purchaseToken);
    }

    private static final List<g> ownedPurchases = new ArrayList<>();

    private final PurchasesListener listener;
    private boolean ready;

    public BillingClient(Context context, PurchasesListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: the purchases the client reports as owned.
     */
    public static synchronized void setPurchasesForTest(List<g> purchases) {
        ownedPurchases.clear();
        ownedPurchases.addAll(purchases);
    }

    /**
     * Runs onConnected at once on the caller's thread, while the billing library connects
     * asynchronously and reports to a listener.
     */
    public void startConnection(Runnable onConnected) {
        ready = true;
        onConnected.run();
    }

    public boolean a() {
        return ready;
    }

    public void b() {
        ready = false;
    }

    public List<g> queryPurchases() {
        synchronized (BillingClient.class) {
            return new ArrayList<>(ownedPurchases);
        }
    }

    /**
     * The purchase flow always ends unpaid: the listener hears USER_CANCELED with no purchases.
     */
    public int launchPurchase(Activity activity, String sku) {
        listener.onPurchasesUpdated(USER_CANCELED, null);
        return USER_CANCELED;
    }

    public void consume(String purchaseToken, ConsumeListener consumeListener) {
        synchronized (BillingClient.class) {
            for (int i = ownedPurchases.size() - 1; i >= 0; i--) {
                if (ownedPurchases.get(i).a().equals(purchaseToken)) {
                    ownedPurchases.remove(i);
                }
            }
        }
        consumeListener.onConsumeResponse(OK, purchaseToken);
    }
}
