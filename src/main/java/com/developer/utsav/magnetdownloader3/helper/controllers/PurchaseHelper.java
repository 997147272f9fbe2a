/*
 * Adds nothing to BillingHelper, and SplashActivity creates two of these as the tertiary and
 * quaternary controllers.
 */
package com.developer.utsav.magnetdownloader3.helper.controllers;

import android.content.Context;

/**
 * The placements of the search screen's results.
 */
public class PurchaseHelper extends BillingHelper {

    public PurchaseHelper(Context context) {
        super(context);
    }
}
