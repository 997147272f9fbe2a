/*
 * Exercises the app's billing and banner wiring after a splash launch: a donate click that ends
 * without a purchase, consuming purchase tokens, a bus broadcast reaching the four BillingHelper
 * controllers, teardown through releaseResources, and re-docking a banner when settings resumes.
 * Evidence comes from ShadowLog messages and from the fields MyApplication exposes. Each test
 * starts from a SplashActivity setup. tearDown resets the static purchase list, the database
 * helper, the settings singleton and the shutdown flag, because those outlive a single test in the
 * same JVM.
 */
package com.developer.utsav.magnetdownloader3;

import android.view.ViewGroup;
import android.widget.*;

import com.android.billingclient.api.*;
import com.developer.utsav.magnetdownloader3.database.AppDatabaseHelper;
import com.developer.utsav.magnetdownloader3.helper.controllers.BillingHelper;
import com.developer.utsav.magnetdownloader3.others.SplashActivity;
import com.developer.utsav.magnetdownloader3.settings.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.*;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    @After
    public void tearDown() {
        BillingClient.setPurchasesForTest(List.of());
        AppDatabaseHelper.release();
        AppSettings.releaseInstance();
        MyApplication.isShuttingDown = false;
    }

    /**
     * Returns, in log order, the messages under tag that start with prefix, with the prefix cut
     * off; for example prefix "onConsumeFinished -> " turns "onConsumeFinished -> t1-0" into
     * "t1-0".
     */
    private List<String> logs(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(prefix))
                .map(l -> l.msg.substring(prefix.length())).collect(Collectors.toList());
    }

    private BillingHelper[] controllers() {
        // The array copies the four references at call time, so it still holds the controllers
        // after the app fields are set to null.
        return new BillingHelper[]{app.primaryController, app.secondaryController, app.tertiaryController, app.quaternaryController};
    }

    @Test
    public void donateFromSettingsEndsUnpaid() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.pref_fragment_container);
        assertTrue(fragment.onPreferenceTreeClick(fragment.findPreference(settings.getString(R.string.pref_donate))));
        // Exactly one such log is expected, ending in response code 1, with no consume callback
        // and no finished activity afterwards.
        assertEquals(List.of("1"), logs("BillingManager", "Purchase flow ended without a purchase, code "));
        assertTrue(app.billingManager.purchaseList.isEmpty());
        assertTrue(logs("MagnetDownloader", "onConsumeFinished").isEmpty());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void newPurchaseTokensAreConsumedOnce() {
        g first = new g("t1", "donate"), second = new g("t2", "donate");
        // t1 appears twice in the first query and again in the second, yet only one consume per
        // token is expected, so duplicates are skipped both within a query and across queries.
        BillingClient.setPurchasesForTest(List.of(first, second, first));
        app.billingManager.queryPurchases();
        BillingClient.setPurchasesForTest(List.of(first));
        app.billingManager.queryPurchases();
        assertEquals(List.of("t1-0", "t2-0"), logs("MagnetDownloader", "onConsumeFinished -> "));
        assertEquals(Set.of("t1", "t2"), app.billingManager.scheduledTokens);
    }

    @Test
    public void globalNotificationReachesAllControllers() {
        for (int type = 0; type < 3; type++) org.greenrobot.eventbus.EventBus.getDefault().post(type);
        // All four controllers are checked alike, so the broadcast must reach every subscriber and
        // not just the first.
        for (BillingHelper controller : controllers()) assertEquals(2, controller.adView.loadCount);
    }

    @Test
    public void releaseResourcesEndsBillingAndReleasesControllers() {
        // The client and controllers are captured before releaseResources, because the assertions
        // expect it to set the app's fields to null.
        BillingClient client = app.billingManager.client;
        BillingHelper[] controllers = controllers();
        app.releaseResources();
        assertFalse(client.a());
        assertNull(app.billingManager);
        assertNull(app.primaryController);
        for (BillingHelper controller : controllers) assertNull(controller.adView);
    }

    @Test
    public void settingsDocksBannerMovedFromAnotherLayout() {
        var banner = app.secondaryController.adView;
        // Gives the banner a parent outside settings. The assertions expect resume to detach it,
        // add it to my_ad_container as the third child, and align it to the parent's bottom.
        FrameLayout other = new FrameLayout(app);
        other.addView(banner);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // setup already resumed the activity once; pausing and resuming again runs the resume path
        // a second time, with the banner still held by the other layout.
        settings.pause().resume();
        ViewGroup dock = settings.get().findViewById(R.id.my_ad_container);
        assertEquals(0, other.getChildCount());
        assertEquals(3, dock.getChildCount());
        assertEquals(2, dock.indexOfChild(banner));
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
    }
}
