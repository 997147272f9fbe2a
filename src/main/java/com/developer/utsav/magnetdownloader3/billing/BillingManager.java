/*
 * Wraps one BillingClient, and every call goes through executeRequest. That method runs the call
 * at once when client.a() returns true, and otherwise hands it to client.startConnection. The
 * client's update callback and queryPurchases both refill the one shared purchaseList and pass
 * that same object to the listener, so a listener that needs a snapshot must copy it. Creating the
 * manager already queues a query. A consume is built as a ConsumeRequest, and its result comes
 * back through ConsumeFinishedListener to the same listener's onConsumeFinished.
 */
package com.developer.utsav.magnetdownloader3.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.g;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Talks to the billing client for the donation purchase and reports purchases to the listener
 * (MyApplication), which consumes them through ConsumeRequest and ConsumeFinishedListener.
 */
public class BillingManager {

    private static final String TAG = "BillingManager";
    static final String DONATION_SKU = "donate";

    public interface BillingUpdateListener {
        void onConsumeFinished(String token, int responseCode);

        void onPurchasesUpdated(List<g> purchases);
    }

    public BillingClient client;
    public final List<g> purchaseList = new ArrayList<>();
    public Set<String> scheduledTokens;
    final BillingUpdateListener listener;

    public BillingManager(Context context, BillingUpdateListener updateListener) {
        listener = updateListener;
        client = new BillingClient(context, new BillingClient.PurchasesListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<g> purchases) {
                // The list is cleared before the response code is checked, so a failed or
                // cancelled flow reports an empty list rather than the previous contents.
                purchaseList.clear();
                if (responseCode == BillingClient.OK && purchases != null) {
                    purchaseList.addAll(purchases);
                } else {
                    Log.i(TAG, "Purchase flow ended without a purchase, code " + responseCode);
                }
                listener.onPurchasesUpdated(purchaseList);
            }
        });
        // Runs from the constructor, so the items the client already holds are reported without
        // any further call.
        queryPurchases();
    }

    /**
     * Runs the request now when the client is connected, otherwise once it connects.
     */
    public void executeRequest(Runnable request) {
        if (client.a()) {
            request.run();
        } else {
            client.startConnection(request);
        }
    }

    /**
     * Reports the purchases the client owns to the listener.
     */
    public void queryPurchases() {
        executeRequest(new Runnable() {
            @Override
            public void run() {
                purchaseList.clear();
                purchaseList.addAll(client.queryPurchases());
                listener.onPurchasesUpdated(purchaseList);
            }
        });
    }

    /**
     * Static, so any screen can start the flow with the application's manager. It passes activity
     * and DONATION_SKU to client.launchPurchase once executeRequest lets it run.
     */
    public static void donate(final Activity activity, final BillingManager manager) {
        manager.executeRequest(new Runnable() {
            @Override
            public void run() {
                manager.client.launchPurchase(activity, DONATION_SKU);
            }
        });
    }

    /**
     * Hears that a purchase was consumed and tells the manager's listener.
     */
    public static final class ConsumeFinishedListener implements BillingClient.ConsumeListener {

        private final BillingManager manager;

        public ConsumeFinishedListener(BillingManager manager) {
            this.manager = manager;
        }

        @Override
        public void onConsumeResponse(int responseCode, String purchaseToken) {
            // The argument order swaps here: the client gives the code and then the token, while
            // the listener takes the token and then the code.
            manager.listener.onConsumeFinished(purchaseToken, responseCode);
        }
    }

    /**
     * Consumes one purchase token; run through BillingManager.executeRequest.
     */
    public static final class ConsumeRequest implements Runnable {

        private final BillingManager manager;
        private final String token;
        private final ConsumeFinishedListener listener;

        public ConsumeRequest(BillingManager manager, String token, ConsumeFinishedListener listener) {
            this.manager = manager;
            this.token = token;
            this.listener = listener;
        }

        @Override
        public void run() {
            manager.client.consume(token, listener);
        }
    }
}
