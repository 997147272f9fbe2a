/*
 * Gives every screen the shared application object, the theme in MyApplication.themeResId, and a
 * list of dialogs that are closed when the screen is destroyed. myApplication is set only in
 * onCreate, so loadCurrentColor works only after super.onCreate has run. It then reads
 * colorPrimary from the theme already applied.
 */
package com.developer.utsav.magnetdownloader3;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: applies the chosen theme, and dismisses the dialogs it showed when
 * it is destroyed, so no window outlives its screen.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public MyApplication myApplication;
    /**
     * Only registerDialog adds to this list, and onDestroy empties it, so the list does not keep
     * dialogs after the screen is gone.
     */
    private final List<Dialog> dialogs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        myApplication = (MyApplication) getApplication();
        // Before super.onCreate, so the first content is drawn in the chosen theme.
        setTheme(MyApplication.themeResId);
        super.onCreate(savedInstanceState);
    }

    public final void registerDialog(Dialog dialog) {
        dialogs.add(dialog);
    }

    /**
     * Sets MyApplication.currentColor to the theme's primary colour.
     */
    public final void loadCurrentColor() {
        // When the theme sets no colorPrimary, getColor falls back to its default 0. recycle hands
        // the array back, so it must come after the read.
        TypedArray attributes = obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        myApplication.currentColor = attributes.getColor(0, 0);
        attributes.recycle();
    }

    /**
     * Docks the application's shared ad view in this screen's layout; screens without one keep
     * this no-op.
     */
    public void inflateAdView() {
    }

    @Override
    protected void onDestroy() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
        super.onDestroy();
    }
}
