/*
 * Robolectric tests of app start-up and the shared pieces every screen leans on. They cover the
 * splash screen loading lists and settings into MyApplication before it opens search, the base
 * activity's theme colour and dialog cleanup, and the language chosen in attachBaseContext. They
 * also cover toasts sent from worker threads and the crash handler. The tests read and write the
 * application's public and static fields directly. tearDown therefore resets those statics and
 * releases the database and settings singletons, so a theme id, language flag or
 * uncaught-exception handler set by one test cannot leak into the next.
 */
package com.developer.utsav.magnetdownloader3;

import android.app.*;
import android.content.Context;
import android.content.res.*;
import android.os.*;
import android.preference.PreferenceManager;

import com.developer.utsav.magnetdownloader3.database.*;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;
import com.developer.utsav.magnetdownloader3.others.*;
import com.developer.utsav.magnetdownloader3.search.SearchActivity;
import com.developer.utsav.magnetdownloader3.settings.AppSettings;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

import static com.developer.utsav.magnetdownloader3.DatabaseTest.values;
import static com.developer.utsav.magnetdownloader3.database.ProviderUris.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The runner builds the application class named in the manifest, so this cast reaches the
     * lists and flags the tests check.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppDatabaseHelper.release();
        AppSettings.releaseInstance();
        // Restores the static theme id to this fixed resource id, since tests assign other theme
        // ids to it before building activities.
        MyApplication.themeResId = 2131361974;
        // Removes the recording handler that crashHandlerNotifiesThenHandsOn installs, so later
        // tests run without it.
        Thread.setDefaultUncaughtExceptionHandler(null);
        MyApplication.useDefaultLanguage = false;
    }

    /**
     * Reads the resource id at the given position of a typed-array resource, or 0 when that entry
     * has none. The tests use it to get the theme that belongs to a stored theme position.
     */
    private int theme(int position) {
        return app.getResources().obtainTypedArray(2131623945).getResourceId(position, 0);
    }

    /**
     * Builds an empty theme, applies the style over it with force true and reads colorPrimary,
     * giving 0 when the style sets none. Comparing two styles' values this way shows which theme
     * an activity used.
     */
    private int primary(int style) {
        Resources.Theme theme = app.getResources().newTheme();
        theme.applyStyle(style, true);
        return theme.obtainStyledAttributes(new int[]{android.R.attr.colorPrimary}).getColor(0, 0);
    }

    @Test
    public void splashPreparesAppAndOpensSearch() throws Exception {
        app.getContentResolver().insert(UrlsTable.urlsUri, values("Website_name", "Site"));
        // The names are inserted as "b" then "A", so the later check proves the loaded list is
        // sorted rather than kept in insertion order.
        for (String name : new String[]{"b", "A"})
            app.getContentResolver().insert(CustomSearchUserTable.customSearchUserUri, values("Name", name));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.sp_selected_theme_position_key), 0)
                .putInt(app.getString(R.string.pref_conn_timeout), 30).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(theme(0), MyApplication.themeResId);
        assertEquals(5, app.menuItems.size());
        assertEquals(app.getResources().getStringArray(2131623944).length, app.themeItems.size());
        // Names and the connection timeout are loaded off the main thread, so the test polls while
        // idling the main looper instead of asserting at once.
        TestSupport.waitFor(() -> app.torrentNames.size() == 2 && app.websiteNames.size() == 1 && AppSettings.getInstance().getConnectionTimeout() == 30);
        assertEquals(List.of("A", "b"), app.torrentNames);
        assertEquals(List.of("Site"), app.websiteNames);
        assertTrue(app.searchSessions.isEmpty() && app.queuedTorrents.isEmpty());
        // The splash starts the updater service and opens search as its first started activity,
        // then finishes itself.
        assertEquals(DatabaseUpdaterService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        assertEquals(SearchActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void baseActivityThemeColourAndDialogs() {
        // The theme id has to be set before the activity is built, because loadCurrentColor reads
        // the colour from the theme the activity applied. The first assert shows this colour
        // differs from the one that tearDown's theme gives.
        MyApplication.themeResId = theme(0);
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        about.get().loadCurrentColor();
        assertNotEquals(primary(2131361974), app.currentColor);
        assertEquals(primary(theme(0)), app.currentColor);

        Dialog dialog = new Dialog(about.get());
        // registerDialog ties the dialog to the activity, so destroying the activity dismisses it,
        // as the last assert checks.
        about.get().registerDialog(dialog);
        dialog.show();
        about.destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void helpersAsTheAppUsesThem() throws Exception {
        // English unless the device's language is chosen
        Configuration french = new Configuration(app.getResources().getConfiguration());
        french.setLocale(Locale.FRENCH);
        Context device = app.getBaseContext().createConfigurationContext(french);
        // With the preference off, the new application's resources come out English although its
        // base context is French; with it on, French stays. A new MyApplication is made each time
        // because a context wrapper's base context can be attached only once.
        for (boolean useDevice : new boolean[]{false, true}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_use_default_language), useDevice).commit();
            MyApplication started = new MyApplication();
            started.attachBaseContext(device);
            assertEquals(useDevice ? "fr" : "en", started.getResources().getConfiguration().getLocales().get(0).getLanguage());
        }
        // toast from a worker thread
        Thread worker = new Thread(() -> MyHelper.showToast(app, R.string.general_error));
        // The toast is requested off the main thread; waitFor idles the main looper, so work
        // posted to it runs before the latest toast's text is read.
        worker.start();
        worker.join();
        TestSupport.waitFor(() -> app.getString(R.string.general_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void crashHandlerNotifiesThenHandsOn() {
        List<Throwable> handed = new ArrayList<>();
        // Installed before app.onCreate, so the application's crash handler finds it as the
        // previous default and hands crashes on to it; the list records what reaches it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        // onCreate registers the default EventBus, which was already done when this test's
        // application was built, so the bus is cleared first.
        new TestSupport.FreshEventBus().onSetupApplicationState();
        app.onCreate();
        RuntimeException crash = new RuntimeException("crash");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        ShadowNotificationManager posted = shadowOf(app.getSystemService(NotificationManager.class));
        // A crash on a thread other than the main looper's posts no notification but is still
        // passed on. A crash on the main thread posts the crash title and text, and both crashes
        // reach the recording handler, which is why the list holds the crash twice.
        handler.uncaughtException(new Thread(), crash);
        assertEquals(0, posted.size());
        handler.uncaughtException(Looper.getMainLooper().getThread(), crash);
        Bundle shown = posted.getAllNotifications().get(0).extras;
        assertEquals(app.getString(R.string.main_thread_crash_notification_title), shown.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.main_thread_crash_notification_text), shown.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of(crash, crash), handed);
    }
}
