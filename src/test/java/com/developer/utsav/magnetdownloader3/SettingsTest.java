/*
 * Opens the settings screen as the app does, after SplashActivity has run. Each case taps rows of
 * the preference list and answers the MaterialDialogs they open. It checks the outcome in default
 * SharedPreferences, in the content provider tables or in the intents started. Helpers find a
 * preference's row by reference, type into input or proxy dialogs after clearing old errors, and
 * read a table column back in a fixed order. Main-looper work is run with idle after each tap,
 * later work is polled with waitFor, and the database and settings singletons and the static theme
 * are reset after every case.
 */
package com.developer.utsav.magnetdownloader3;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v14.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.afollestad.materialdialogs.MaterialDialog;
import com.developer.utsav.magnetdownloader3.database.AppDatabaseHelper;
import com.developer.utsav.magnetdownloader3.others.AboutActivity;
import com.developer.utsav.magnetdownloader3.others.SplashActivity;
import com.developer.utsav.magnetdownloader3.settings.AppSettings;
import com.developer.utsav.magnetdownloader3.settings.CustomFragment;
import com.developer.utsav.magnetdownloader3.settings.SettingsActivity;
import com.developer.utsav.magnetdownloader3.settings.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.developer.utsav.magnetdownloader3.database.ProviderUris.CustomSearchUserTable.customSearchUserUri;
import static com.developer.utsav.magnetdownloader3.database.ProviderUris.HistoryUserTable.historyUserUri;
import static com.developer.utsav.magnetdownloader3.database.ProviderUris.UrlsUserTable.urlsUserUri;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings as the app opens it: rows tapped, dialogs answered, the results read back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Handles to the application, its default preferences and its content resolver, which the
     * helpers use to set up data and read results back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private final ContentResolver cr = app.getContentResolver();
    /**
     * Controller and activity of the screen opened in open(); the theme case replaces act with a
     * rebuilt screen.
     */
    private ActivityController<SettingsActivity> ctl;
    private SettingsActivity act;

    @Before
    public void open() {
        // SplashActivity runs first, so the app is set up as at launch before the settings screen
        // opens.
        Robolectric.buildActivity(SplashActivity.class).setup();
        ctl = Robolectric.buildActivity(SettingsActivity.class).setup();
        act = ctl.get();
        // Lets the fragment transaction and other posted work finish before a case reads the
        // screen.
        idle();
    }

    @After
    public void release() {
        AppDatabaseHelper.release();
        AppSettings.releaseInstance();
        // The theme case changes this static, so it is set back to a fixed resource id here.
        MyApplication.themeResId = 2131361974;
    }

    @Test
    public void screenStacksSubScreensAndReloadsSettingsOnStop() throws Exception {
        ActionBar bar = act.getActionBar();
        // The action bar title stays Settings while the subtitle names the sub-screen shown.
        assertEquals("Settings", bar.getTitle());
        assertEquals("General", bar.getSubtitle());
        assertTrue(list().getCount() > 20);
        ViewGroup adContainer = act.findViewById(R.id.my_ad_container);
        // The ad container's child at index 2 is the application's secondaryController ad view.
        assertSame(((MyApplication) app).secondaryController.adView, adContainer.getChildAt(2));
        // Search order opens as a CustomFragment stacked over the main SettingsFragment.
        tap(R.string.pref_search_order);
        assertTrue(shown() instanceof CustomFragment);
        assertEquals("Search order", bar.getSubtitle());
        // The first back pops the sub-screen without finishing; the second, with nothing stacked,
        // finishes the activity.
        act.onBackPressed();
        idle();
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals("General", bar.getSubtitle());
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
        // The preference changes while the screen is finishing. Pause and stop then lead to a
        // settings reload that completes later, so the case polls for 4.
        sp.edit().putInt(s(R.string.pref_torrents_per_card), 4).commit();
        ctl.pause().stop();
        TestSupport.waitFor(() -> AppSettings.getInstance().getTorrentsPerCard() == 4);
    }

    @Test
    public void iconsTakeTheThemeColour() {
        // The theme's colorPrimary, read through the activity's style.
        TypedArray a = act.obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        int colour = a.getColor(0, 0);
        assertNotEquals(0, colour);
        PreferenceScreen screen = ((SettingsFragment) shown()).getPreferenceScreen();
        int icons = 0;
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Drawable icon = screen.getPreference(i).getIcon();
            // Rows without an icon are skipped. Exactly 19 rows have one, each a ShapeDrawable
            // painted in that colour.
            if (icon == null) continue;
            icons++;
            assertEquals(colour, ((ShapeDrawable) icon).getPaint().getColor());
        }
        assertEquals(19, icons);
    }

    @Test
    public void torrentsPerCardTakesOneToFive() {
        // Prefilled with 2 while nothing is stored; 0 and 6 are refused and 5 is saved.
        number(R.string.pref_torrents_per_card, "2", R.string.torrents_per_card_dialog_error, "5", "0", "6");
    }

    @Test
    public void connectionTimeoutTakesFiveAndUp() {
        // Prefilled with 15; 4 is refused and 5 is saved.
        number(R.string.pref_conn_timeout, "15", R.string.conn_timeout_dialog_error, "5", "4");
    }

    @Test
    public void historyLimitReplacesTriggerAndTrims() throws Exception {
        // Prefilled with 10; 09 and 31 are refused and 30 is saved. Later in the case 10 is
        // accepted as well.
        number(R.string.pref_search_history_limit, "10", R.string.search_history_limit_dialog_error, "30", "09", "31");
        // Typed input is not cut short; too long keeps Save disabled.
        tap(R.string.pref_search_history_limit);
        dialog().getInputEditText().setText("120");
        assertEquals("120", dialog().getInputEditText().getText().toString());
        assertFalse(dialog().getPositiveButton().isEnabled());
        // Dismissed without saving, so the stored limit stays 30.
        dialog().dismiss();
        SQLiteDatabase db = AppDatabaseHelper.getInstance(app).getReadableDatabase();
        // Saving the limit rewrites the history_user trigger; the case polls sqlite_master until
        // the trigger's SQL holds the new bound.
        TestSupport.waitFor(() -> DatabaseUtils.stringForQuery(db, "SELECT sql FROM sqlite_master WHERE type='trigger' AND name='history_user'", null).contains(">30"));
        // SQL expression giving the lowest kept _id and the row count, e.g. 6/30.
        String kept = "min(_id)||'/'||count(*)";
        // 35 rows take ids 1 to 35. The trigger keeps the newest 30, ids 6 to 35, hence 6/30.
        for (int i = 0; i < 35; i++) search();
        assertEquals("[6/30]", "" + col(historyUserUri, kept));
        tap(R.string.pref_search_history_limit);
        // Lowering the limit to 10 is accepted and trims the table to ids 26 to 35.
        assertNull(enter("10"));
        TestSupport.waitFor(() -> col(historyUserUri, kept).toString().equals("[26/10]"));
        // Row 36 pushes out 26, so the window starts at 27 and still holds 10 rows.
        search();
        assertEquals("[27/10]", "" + col(historyUserUri, kept));
    }

    @Test
    public void universalSwitchWaitsForAStoredProxy() {
        SwitchPreference uni = (SwitchPreference) ((SettingsFragment) shown()).findPreference(s(R.string.pref_enable_uni_proxy));
        // With no universal proxy stored, tapping the switch leaves it and its preference off and
        // opens the universal proxy dialog instead.
        tap(R.string.pref_enable_uni_proxy);
        assertFalse(uni.isChecked());
        assertFalse(sp.getBoolean(s(R.string.pref_enable_uni_proxy), false));
        MaterialDialog d = dialog();
        assertEquals(s(R.string.proxy_universal_dialog_title), d.getTitleView().getText().toString());
        // Saving a proxy stores it as ip:port:TYPE, closes the dialog and turns the switch and its
        // preference on.
        proxy("10.0.0.1", "8080", R.id.socks_radio);
        assertFalse(d.isShowing());
        assertEquals("10.0.0.1:8080:SOCKS", sp.getString(s(R.string.sp_universal_proxy_key), null));
        assertTrue(uni.isChecked());
        assertTrue(sp.getBoolean(s(R.string.pref_enable_uni_proxy), false));
        // Once a proxy is stored the switch toggles freely and no new dialog opens, so the latest
        // dialog is still d.
        tap(R.string.pref_enable_uni_proxy);
        assertFalse(uni.isChecked());
        tap(R.string.pref_enable_uni_proxy);
        assertTrue(uni.isChecked());
        assertSame(d, dialog());
    }

    @Test
    public void proxyDialogPrefillsClearsValidatesAndSaves() {
        String key = s(R.string.sp_universal_proxy_key);
        // A stored proxy is split at its colons to prefill the IP, the port and the protocol
        // radio.
        sp.edit().putString(key, "1.2.3.4:3128:SOCKS").commit();
        tap(R.string.pref_setup_uni_proxy);
        View v = dialog().getCustomView();
        TextView ip = v.findViewById(R.id.ed_ip), port = v.findViewById(R.id.ed_port);
        RadioGroup type = v.findViewById(R.id.protocol_group);
        assertEquals("1.2.3.4/3128/" + R.id.socks_radio, ip.getText() + "/" + port.getText() + "/" + type.getCheckedRadioButtonId());
        // The neutral button clears both fields and selects the HTTP radio.
        dialog().getNeutralButton().performClick();
        assertEquals("//" + R.id.http_radio, ip.getText() + "/" + port.getText() + "/" + type.getCheckedRadioButtonId());
        // Empty fields put each field's own empty-value error on it.
        proxy("", "", R.id.http_radio);
        assertEquals(s(R.string.proxy_dialog_ip_null_error) + s(R.string.proxy_dialog_port_null_error), "" + ip.getError() + port.getError());
        // An underscore fails the IP check while port 80 passes, so the port error stays null.
        proxy("a_b", "80", R.id.http_radio);
        assertEquals(s(R.string.proxy_dialog_ip_validity_error) + null, "" + ip.getError() + port.getError());
        // A port longer than five digits is cut short (no parse failure), then refused by range.
        proxy("1.2.3.4", "99999999999", R.id.http_radio);
        assertEquals(null + s(R.string.proxy_dialog_port_validity_error), "" + ip.getError() + port.getError());
        // A space in the host fails the combined check, whose error is shown on the port field.
        proxy("a b", "80", R.id.http_radio);
        assertEquals(s(R.string.proxy_dialog_combination_validity_error), "" + port.getError());
        // Refused values leave the dialog open and the stored proxy unchanged.
        assertTrue(dialog().isShowing());
        assertEquals("1.2.3.4:3128:SOCKS", sp.getString(key, null));
        // A host name with port 65535 passes every check and is saved with type HTTP.
        proxy("proxy.example", "65535", R.id.http_radio);
        assertFalse(dialog().isShowing());
        assertEquals("proxy.example:65535:HTTP", sp.getString(key, null));
    }

    @Test
    public void themeChoiceIsStoredAndRestartsFromSplash() {
        tap(R.string.pref_change_theme);
        // The dialog's custom view is a grid with one ImageView cell per theme icon.
        GridView grid = (GridView) dialog().getCustomView();
        assertEquals(app.getResources().obtainTypedArray(R.array.theme_icon_ids).length(), grid.getAdapter().getCount());
        assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable());
        // Picking position 3 dismisses the dialog and stores that position, so the getInt fallback
        // is never used.
        grid.performItemClick(null, 3, 3);
        idle();
        assertFalse(dialog().isShowing());
        assertEquals(3, sp.getInt(s(R.string.sp_selected_theme_position_key), 8));
        // The static theme id becomes entry 3 of theme_styles, and the application's restarting
        // flag is set.
        assertEquals(app.getResources().obtainTypedArray(R.array.theme_styles).getResourceId(3, 0), MyApplication.themeResId);
        assertTrue(((MyApplication) app).restarting);
        // The restart goes through SplashActivity as a new task, clearing the old one.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // The restarted app's settings icons take Teal's primary colour.
        Robolectric.buildActivity(SplashActivity.class, restart).setup();
        // The settings screen rebuilt after the restarted splash reads the stored theme.
        act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        assertEquals(0xFF00796B, ((ShapeDrawable) ((SettingsFragment) shown()).findPreference(s(R.string.pref_sort)).getIcon()).getPaint().getColor());
    }

    @Test
    public void backupIsRequestedWithAToast() {
        tap(R.string.pref_backup_user_data);
        // Tapping backup marks data as changed with the BackupManager and shows a toast.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
        assertEquals(s(R.string.request_backup_toast_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebPage() {
        // While nothing resolves the market intent, the web details page is opened.
        tap(R.string.pref_rate_app);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.magnetdownloader3", shadowOf(act).getNextStartedActivity().getDataString());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.magnetdownloader3"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "Store";
        // Once a store activity resolves the market URI, the same tap opens that URI instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        tap(R.string.pref_rate_app);
        assertEquals(market.getData(), shadowOf(act).getNextStartedActivity().getData());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        tap(R.string.pref_about);
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The about page's first two children show the app name and the version.
        ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Magnet Downloader", ((TextView) page.getChildAt(0)).getText().toString());
        assertEquals("Version 2.0", ((TextView) page.getChildAt(1)).getText().toString());
    }

    @Test
    public void usageTipsShowADialogOfTips() {
        tap(R.string.pref_usage_tips);
        MaterialDialog tips = dialog();
        assertTrue(tips.isShowing());
        assertEquals(s(R.string.usage_tips_title), tips.getTitleView().getText().toString());
        // The list's first item is the first usage_tips string.
        assertEquals(app.getResources().getStringArray(R.array.usage_tips)[0], tips.getListView().getItemAtPosition(0));
    }

    @Test
    public void feedbackOffersEmailApps() {
        tap(R.string.pref_send_feedback);
        // Feedback wraps a SENDTO intent to the feedback address in a chooser.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + s(R.string.feedback_email), mail.getDataString());
    }

    @Test
    public void searchOrderMovesATappedWebsiteUp() {
        websites();
        tap(R.string.pref_search_order);
        // Tapping W3 at position 2 swaps its order with W2 above it, giving 1W1, 2W3, 3W2.
        list().performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("1W1", "2W3", "3W2"), col(urlsUserUri, "Search_order||Website_name"));
        assertEquals("W3", list().getItemAtPosition(1));
        // Tapping the top row changes nothing.
        list().performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("1W1", "2W3", "3W2"), col(urlsUserUri, "Search_order||Website_name"));
    }

    @Test
    public void customSearchAddsAndDeletesNames() {
        tap(R.string.pref_custom_search);
        ViewGroup page = (ViewGroup) shown().getView();
        // b is added first and " a " second. The stored name is trimmed to a, and col reads by
        // Name, so a comes first.
        for (String name : new String[]{"b", " a "}) {
            ((EditText) page.getChildAt(0)).setText(name);
            page.getChildAt(1).performClick();
        }
        assertEquals(Arrays.asList("a", "b"), col(customSearchUserUri, "Name"));
        // Tapping row 0 deletes a.
        list().performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("b"), col(customSearchUserUri, "Name"));
    }

    @Test
    public void proxyPerWebsiteTogglesWithTheUniversalProxy() {
        websites();
        // A universal proxy is stored first, since the per-website toggle copies it.
        sp.edit().putString(s(R.string.sp_universal_proxy_key), "1.2.3.4:80:HTTP").commit();
        tap(R.string.pref_setup_ind_proxy);
        // Turning W2 on sets its Require_proxy to 1 and copies the universal proxy into its Proxy
        // column; W1 and W3 stay off.
        list().performItemClick(null, 1, 1);
        // ifnull makes a null Proxy read as empty text.
        String state = "Require_proxy||','||ifnull(Proxy,'')";
        assertEquals(Arrays.asList("0,", "1,1.2.3.4:80:HTTP", "0,"), col(urlsUserUri, state));
        assertEquals("W2: on", list().getItemAtPosition(1));
        // A second tap turns W2 off and empties its proxy.
        list().performItemClick(null, 1, 1);
        assertEquals("0,", col(urlsUserUri, state).get(1));
    }

    @Test
    public void websiteStatusTogglesAndShowsWorkingColour() {
        websites();
        tap(R.string.pref_website_status);
        // Row 0's text colour is W1's stored Working_color.
        assertEquals(0xFF00AA00, ((TextView) list().getAdapter().getView(0, null, list())).getCurrentTextColor());
        // W1's Status drops to 0 while the others read 1, and its row label says off.
        list().performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("0", "1", "1"), col(urlsUserUri, "Status"));
        assertEquals("W1: off", list().getItemAtPosition(0));
        list().performItemClick(null, 0, 0);
        assertEquals("1", col(urlsUserUri, "Status").get(0));
    }

    private static void idle() {
        // Runs everything queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String s(int id) {
        return app.getString(id);
    }

    private Fragment shown() {
        return act.getFragmentManager().findFragmentById(R.id.pref_fragment_container);
    }

    private ListView list() {
        return shown().getView().findViewById(android.R.id.list);
    }

    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the main list's row that shows the preference under key. */
    private void tap(int key) {
        // Rows are compared by reference with the preference object, scanning from row 0 until one
        // matches.
        Object row = ((SettingsFragment) shown()).findPreference(s(key));
        for (int i = 0; ; i++) {
            if (list().getItemAtPosition(i) == row) {
                list().performItemClick(null, i, i);
                // Lets the click's posted work, such as a dialog or fragment change, finish before
                // returning.
                idle();
                return;
            }
        }
    }

    /** Types into the input dialog, presses its positive button; returns the error. */
    private CharSequence enter(String text) {
        MaterialDialog d = dialog();
        // Clears the previous error first, so a null return means this value was accepted rather
        // than a stale result.
        d.getInputEditText().setError(null);
        d.getInputEditText().setText(text);
        d.getPositiveButton().performClick();
        idle();
        // The error after pressing, or null when the value was accepted.
        return d.getInputEditText().getError();
    }

    /** A number dialog: prefilled, each bad value refused with the error, the good value saved. */
    private void number(int key, String prefill, int error, String good, String... bad) {
        tap(key);
        MaterialDialog d = dialog();
        // The prefill is read while the key is still absent from preferences, so it is the
        // screen's default.
        assertEquals(prefill, d.getInputEditText().getText().toString());
        for (String value : bad) assertEquals(s(error), String.valueOf(enter(value)));
        assertTrue(d.isShowing());
        // Refused values are never stored.
        assertFalse(sp.contains(s(key)));
        assertNull(enter(good));
        assertFalse(d.isShowing());
        assertEquals(Integer.parseInt(good), sp.getInt(s(key), 0));
    }

    private void proxy(String ip, String port, int type) {
        View v = dialog().getCustomView();
        // Both errors are cleared so a case reads only the errors of this submission.
        for (int id : new int[]{R.id.ed_ip, R.id.ed_port}) ((TextView) v.findViewById(id)).setError(null);
        ((TextView) v.findViewById(R.id.ed_ip)).setText(ip);
        ((TextView) v.findViewById(R.id.ed_port)).setText(port);
        ((RadioGroup) v.findViewById(R.id.protocol_group)).check(type);
        dialog().getPositiveButton().performClick();
        idle();
    }

    private void search() {
        ContentValues v = new ContentValues();
        v.put("Query", "q");
        // Each call adds one history row with a new _id, which the history_user trigger may trim.
        cr.insert(historyUserUri, v);
    }

    /** Websites W1 to W3 in search order; W1 shown green. */
    private void websites() {
        for (int i = 1; i <= 3; i++) {
            ContentValues v = new ContentValues();
            v.put("_id", i);
            v.put("Website_name", "W" + i);
            v.put("Search_order", i);
            // Only W1 gets a Working_color; W2 and W3 get 0.
            v.put("Working_color", i == 1 ? 0xFF00AA00 : 0);
            cr.insert(urlsUserUri, v);
        }
    }

    /** A column or expression of each row. */
    private List<String> col(Uri uri, String column) {
        // Rows are ordered by Search_order for urls_user, by _id for history and by Name
        // otherwise, so the lists compare in a stable order.
        String order = uri.equals(urlsUserUri) ? "Search_order" : uri.equals(historyUserUri) ? "_id" : "Name";
        List<String> out = new ArrayList<>();
        // try-with-resources closes the cursor, and every value is read as a string, so numbers
        // come back as text.
        try (Cursor c = cr.query(uri, new String[]{column}, null, null, order)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }
}
