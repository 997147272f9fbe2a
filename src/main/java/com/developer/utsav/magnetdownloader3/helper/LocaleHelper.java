/*
 * Returns the given context unchanged, or a copy whose configuration forces English, and reads
 * MyApplication.useDefaultLanguage on every call.
 */
package com.developer.utsav.magnetdownloader3.helper;

import android.content.Context;
import android.content.res.Configuration;

import com.developer.utsav.magnetdownloader3.MyApplication;

import java.util.Locale;

/**
 * Picks the language of the app's resources: the device's when MyApplication.useDefaultLanguage
 * is on, otherwise the app's own, English.
 */
public final class LocaleHelper {

    public static Context wrap(Context base) {
        if (MyApplication.useDefaultLanguage) {
            return base;
        }
        // The base configuration is copied, so only the locale differs and the base context's own
        // configuration is left alone.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.ENGLISH);
        return base.createConfigurationContext(configuration);
    }
}
