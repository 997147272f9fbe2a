/*
 * Runs on every start of the app. It loads the theme before BaseActivity applies it and creates
 * the ad placements and billing manager only when they are missing. It then rebuilds the shared
 * lists on MyApplication, some of them filled by tasks started with execute. Finally it starts
 * DatabaseUpdaterService and SearchActivity and finishes, so it never stays on the back stack.
 */
package com.developer.utsav.magnetdownloader3.others;

import android.content.Intent;
import android.os.Bundle;

import com.developer.utsav.magnetdownloader3.BaseActivity;
import com.developer.utsav.magnetdownloader3.MyApplication;
import com.developer.utsav.magnetdownloader3.billing.BillingManager;
import com.developer.utsav.magnetdownloader3.database.AppDatabaseHelper;
import com.developer.utsav.magnetdownloader3.database.DatabaseUpdaterService;
import com.developer.utsav.magnetdownloader3.helper.controllers.BillingCallback;
import com.developer.utsav.magnetdownloader3.helper.controllers.BillingHelper;
import com.developer.utsav.magnetdownloader3.helper.controllers.PurchaseHelper;
import com.developer.utsav.magnetdownloader3.search.SearchActivity;

import java.util.ArrayList;

/**
 * The app's start (and its restart after a theme change): loads the theme and the lists the
 * screens share, starts the database updater, then opens the search screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyApplication application = (MyApplication) getApplication();
        // Before BaseActivity applies MyApplication.themeResId.
        application.loadTheme();
        super.onCreate(savedInstanceState);
        // The restart after a theme change brings a new primary colour for the icons.
        loadCurrentColor();

        // Reset on every start, including the restart after a theme change.
        MyApplication.isShuttingDown = false;
        // A first start, or a start after the search screen released them; a theme restart keeps them.
        if (application.billingManager == null) {
            application.primaryController = new BillingHelper(application);
            application.secondaryController = new BillingCallback(application);
            application.tertiaryController = new PurchaseHelper(application);
            application.quaternaryController = new PurchaseHelper(application);
            // The application itself is the update listener, and the manager's constructor queues
            // a query for existing items at once.
            application.billingManager = new BillingManager(application, application);
        }
        // On a restart, getInstance returns the existing helper; it opens the file only on first
        // use.
        application.databaseHelper = AppDatabaseHelper.getInstance(application);
        // These lists are replaced on every start, while the placements and billing manager above
        // are kept.
        application.menuItems = new ArrayList<>();
        MyApplication.loadMenuItems(application.menuItems, application);
        application.themeItems = new ArrayList<>();
        MyApplication.loadThemeItems(application.themeItems, application);
        application.websiteNames = new ArrayList<>();
        // Filled by a task started with execute, so this list can still be empty when
        // SearchActivity opens.
        new MyApplication.LoadWebsiteNamesTask(application.websiteNames, application).execute();
        application.torrentNames = new ArrayList<>();
        new MyApplication.LoadTorrentNamesTask(application.torrentNames, application).execute();
        application.searchSessions = new ArrayList<>();
        application.queuedTorrents = new ArrayList<>();
        application.updatePreferences();

        startService(new Intent(this, DatabaseUpdaterService.class));
        startActivity(new Intent(this, SearchActivity.class));
        // finish takes the splash screen off the back stack, so going back from the search screen
        // does not return here.
        finish();
    }
}
