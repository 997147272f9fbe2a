/*
 * Builds its layout in code: a centred vertical column with the app name in large text above the
 * version line, which is read from the package manager.
 */
package com.developer.utsav.magnetdownloader3.others;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.developer.utsav.magnetdownloader3.BaseActivity;
import com.developer.utsav.magnetdownloader3.R;
import com.developer.utsav.magnetdownloader3.helper.MyHelper;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        // With a single argument, setTextSize takes scaled pixels, so 24 follows the user's font
        // size setting.
        name.setTextSize(24);
        layout.addView(name);
        TextView version = new TextView(this);
        try {
            version.setText(getString(R.string.about_version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (Exception e) {
            MyHelper.logException(e, "Cannot read the app's version");
        }
        layout.addView(version);
        setContentView(layout);
    }
}
