package com.developer.utsav.magnetdownloader3.settings;

/**
 * The settings the searches and fetches read, kept in memory. AppSettings$1, which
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

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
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

    public int getTorrentsPerCard() {
        return torrentsPerCard;
    }

    /**
     * In seconds.
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }
}
