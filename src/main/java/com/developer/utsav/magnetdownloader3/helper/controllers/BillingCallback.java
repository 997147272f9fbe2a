/*
 * Adds nothing to BillingHelper but its own type, and SplashActivity creates it once as
 * MyApplication.secondaryController.
 */
package com.developer.utsav.magnetdownloader3.helper.controllers;

import android.content.Context;

/**
 * The placement whose banner the settings screen docks at its bottom
 * (SettingsActivity.inflateAdView).
 */
public class BillingCallback extends BillingHelper {

    public BillingCallback(Context context) {
        super(context);
    }
}
