/*
 * Hosts the settings screen: onCreate sets the layout, moves the application's shared banner ad
 * into this screen, makes the toolbar an up-enabled action bar and, on first creation only, places
 * the main SettingsFragment in the container. Sub-screens are swapped in by showSettingFragment
 * and pushed on the back stack, and onBackPressed pops them before leaving the activity.
 * inflateAdView runs again in onResume, and onStop asks the application to update its preferences.
 */
package com.developer.utsav.magnetdownloader3.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.developer.utsav.magnetdownloader3.BaseActivity;
import com.developer.utsav.magnetdownloader3.R;
import com.developer.utsav.magnetdownloader3.helper.Logger;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;
import com.google.android.gms.ads.AdView;

public class SettingsActivity extends BaseActivity {
    /**
     * Kept as a field so onBackPressed can restore the main subtitle after a sub-screen is popped.
     */
    ActionBar actionBar;
    private FrameLayout fragmentContainer;
    private RelativeLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(Logger.LogLevel.e, "called-Loading main pref screen");
        setContentView(R.layout.activity_settings);
        adContainer = findViewById(R.id.my_ad_container);
        fragmentContainer = findViewById(R.id.pref_fragment_container);
        // Must run after both containers are looked up, because inflateAdView adds to adContainer
        // and pads fragmentContainer.
        inflateAdView();
        Toolbar settingsBar = findViewById(R.id.my_tool_bar_settings);
        setSupportActionBar(settingsBar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings_actionbar_title);
            actionBar.setSubtitle(R.string.settings_actionbar_subtitle);
        }
        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself, and a second replace would discard it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.pref_fragment_container, new SettingsFragment()).commit();
        }

    }

    @Override
    protected void onStop() {
        Logger.log(Logger.LogLevel.e, "called-updating user pref");
        // Runs every time the screen stops, so changes made in any settings fragment reach the
        // application when the user leaves.
        myApplication.updatePreferences();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.log(Logger.LogLevel.e, "called-destroying settings(+refwatcher)");
        try {
            // A failure from the leak watcher is logged and swallowed so destruction still
            // completes.
            myApplication.leakWatcher.watch(this);
        } catch (Exception e) {
            MyHelper.logException(e, "Probably a refwatcher watch exception: SettingsActivity");
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Logger.log(Logger.LogLevel.e, "called-popping off fragment(if open any other settings fragment) or getting back to main activity");
        // The main SettingsFragment is added without addToBackStack, so an empty back stack means
        // it is showing and back leaves the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
            actionBar.setSubtitle(R.string.settings_actionbar_subtitle);
        }
    }

    public final void showSettingFragment(int fragCode) {
        Logger.log(Logger.LogLevel.e, "Switching setting fragment-FragCode-" + fragCode);
        // Added to the back stack so back returns to the main list; SettingsFragment passes codes
        // 1 to 4 here.
        getSupportFragmentManager().beginTransaction().replace(R.id.pref_fragment_container, CustomFragment.newInstance(fragCode)).addToBackStack(null).commit();
    }

    @Override
    public void inflateAdView() {
        // The ad view belongs to the application's secondaryController and is moved between
        // screens; when it is null nothing is placed.
        AdView adView = myApplication.secondaryController.adView;
        if (adView != null) {
            // Height from its previous placement; a view never laid out reports 0, and then no
            // bottom padding is added.
            int adViewHeight = adView.getHeight();
            if (adView.getParent() != null) {
                // Already attached here, as on onResume after onCreate, so the layout is left as
                // is; otherwise it is detached because a view may have only one parent and addView
                // would throw.
                if (adView.getParent() == adContainer) return;
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            adView.setLayoutParams(params);
            fragmentContainer.setClipToPadding(false);
            // Bottom padding of the ad's height lets the last settings rows scroll above the ad,
            // and disabling clipToPadding lets content draw under it while scrolling.
            fragmentContainer.setPadding(0, 0, 0, adViewHeight);
            // Inserted at child index 2, so adContainer must already hold at least two children.
            adContainer.addView(adView, 2);
        }
    }

    @Override
    protected void onResume() {
        // Reattaches before super so the ad returns here if another activity took it while this
        // one was hidden.
        inflateAdView();
        super.onResume();
    }
}
