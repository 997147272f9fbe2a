/*
 * Holds the search and fetch settings in one process-wide instance. The fields are volatile so
 * that writes made by ReloadTask's thread are seen by search threads. getInstance creates the
 * instance lazily with defaults, and releaseInstance drops it so the next getInstance starts from
 * defaults again. ReloadTask copies each preference into the instance it was given, using the same
 * fallbacks as the field initialisers.
 */
package com.developer.utsav.magnetdownloader3.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.developer.utsav.magnetdownloader3.R;

/**
 * The settings the searches and fetches read, kept in memory. ReloadTask, which
 * MyApplication.updatePreferences runs, reloads them from the default SharedPreferences; until
 * then they hold the same defaults as the settings screen.
 */
public final class AppSettings {

    private static AppSettings instance;

    volatile String proxy;
    volatile boolean proxyFallbackEnabled;
    volatile boolean proxyAlwaysOn;
    volatile boolean sortByName;
    volatile boolean magicOrder;
    volatile boolean searchHistory = true;
    volatile boolean searchNotification;
    volatile boolean checkInternet = true;
    volatile int torrentsPerCard = 2;
    volatile int connectionTimeout = 15;

    /**
     * Synchronized on the class so two threads cannot each create their own instance.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        // Callers that already hold the old object keep reading it; only later getInstance calls
        // get a fresh one.
        instance = null;
    }

    /**
     * The universal proxy as "host:port:type", or null when none is stored.
     */
    public String getProxy() {
        return proxy;
    }

    /**
     * Retry a page that failed once through the proxy.
     */
    public boolean isProxyFallbackEnabled() {
        return proxyFallbackEnabled;
    }

    public boolean isProxyAlwaysOn() {
        return proxyAlwaysOn;
    }

    public boolean isSortByName() {
        return sortByName;
    }

    public boolean isMagicOrder() {
        return magicOrder;
    }

    public boolean isSearchHistoryOn() {
        return searchHistory;
    }

    public boolean isSearchNotificationOn() {
        return searchNotification;
    }

    public boolean isCheckInternetOn() {
        return checkInternet;
    }

    /**
     * fetchAll takes at most this many rows from each website per page, and 0 shows none.
     */
    public int getTorrentsPerCard() {
        return torrentsPerCard;
    }

    /**
     * In seconds.
     */
    public int getConnectionTimeout() {
        // fetchPage multiplies this by 1000 for Jsoup.
        return connectionTimeout;
    }

    /**
     * Reloads AppSettings from the default SharedPreferences, off the main thread
     * (MyApplication.updatePreferences).
     */
    public static final class ReloadTask implements Runnable {

        private final AppSettings settings;
        /**
         * Needed both for the preferences and to resolve the key string resources.
         */
        private final Context context;

        public ReloadTask(AppSettings settings, Context context) {
            this.settings = settings;
            this.context = context;
        }

        @Override
        public void run() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Each key is a string resource resolved at run time. Missing keys fall back to the
            // same defaults as the field initialisers.
            settings.proxy = sp.getString(context.getString(R.string.sp_universal_proxy_key), null);
            settings.proxyFallbackEnabled = sp.getBoolean(context.getString(R.string.pref_use_proxy), false);
            settings.proxyAlwaysOn = sp.getBoolean(context.getString(R.string.pref_enable_uni_proxy), false);
            settings.sortByName = sp.getBoolean(context.getString(R.string.pref_sort), false);
            settings.magicOrder = sp.getBoolean(context.getString(R.string.pref_magic_order), false);
            settings.searchHistory = sp.getBoolean(context.getString(R.string.pref_search_history), true);
            settings.searchNotification = sp.getBoolean(context.getString(R.string.pref_search_notification), false);
            settings.checkInternet = sp.getBoolean(context.getString(R.string.pref_check_internet), true);
            settings.torrentsPerCard = sp.getInt(context.getString(R.string.pref_torrents_per_card), 2);
            // Assigned one field at a time, so a fetch running during a reload can see a mix of
            // old and new values.
            settings.connectionTimeout = sp.getInt(context.getString(R.string.pref_conn_timeout), 15);
        }
    }
}
