package com.developer.utsav.magnetdownloader3.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.developer.utsav.magnetdownloader3.R;

/**
 * Reloads AppSettings from the default SharedPreferences, off the main thread
 * (MyApplication.updatePreferences).
 */
public final class AppSettings$1 implements Runnable {

    private final AppSettings settings;
    private final Context context;

    public AppSettings$1(AppSettings settings, Context context) {
        this.settings = settings;
        this.context = context;
    }

    @Override
    public void run() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        settings.proxy = sp.getString(context.getString(R.string.sp_universal_proxy_key), null);
        settings.proxyFallbackEnabled = sp.getBoolean(context.getString(R.string.pref_use_proxy), false);
        settings.proxyAlwaysOn = sp.getBoolean(context.getString(R.string.pref_enable_uni_proxy), false);
        settings.sortByName = sp.getBoolean(context.getString(R.string.pref_sort), false);
        settings.magicOrder = sp.getBoolean(context.getString(R.string.pref_magic_order), false);
        settings.searchHistory = sp.getBoolean(context.getString(R.string.pref_search_history), true);
        settings.searchNotification = sp.getBoolean(context.getString(R.string.pref_search_notification), false);
        settings.checkInternet = sp.getBoolean(context.getString(R.string.pref_check_internet), true);
        settings.torrentsPerCard = sp.getInt(context.getString(R.string.pref_torrents_per_card), 2);
        settings.connectionTimeout = sp.getInt(context.getString(R.string.pref_conn_timeout), 15);
    }
}
