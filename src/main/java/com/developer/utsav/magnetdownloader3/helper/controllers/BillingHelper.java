/*
 * Holds one AdView built on the given context and loads it again on notifyChanged. release
 * detaches the view from its parent and drops it, after which notifyChanged does nothing.
 */
package com.developer.utsav.magnetdownloader3.helper.controllers;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

/**
 * One of the app's ad placements (MyApplication holds four): its banner is reloaded on
 * notifyChanged and dropped on release.
 */
public class BillingHelper {

    public AdView adView;

    public BillingHelper(Context context) {
        adView = new AdView(context);
    }

    public void notifyChanged() {
        if (adView != null) {
            adView.loadAd();
        }
    }

    public void release() {
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }
}
