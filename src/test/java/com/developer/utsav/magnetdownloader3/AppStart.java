/*
 * Launches the splash screen under Robolectric, follows the activity it starts, and reports on
 * that second screen: its class and action-bar title, every visible text or hint in its view tree,
 * and a PNG rendering. Control runs from the splash setup to the intent it recorded, then a second
 * activity built from that intent, then the printTexts walk, then measure, layout and draw into a
 * bitmap that is written to a file. The native graphics mode is what makes draw produce real
 * pixels.
 */
package com.developer.utsav.magnetdownloader3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.developer.utsav.magnetdownloader3.others.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test run): the host's part only. It launches
 * SplashActivity as the launcher would, follows it to the screen it opens, prints the texts that
 * screen shows and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity pops the intent the splash recorded during setup; if the splash
        // started nothing it is null and the next line throws NullPointerException.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class is loaded from the intent's component name, and the same intent is passed in,
        // so the screen gets the extras the splash put on it.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getActionBar().getTitle());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // A decor view that is not attached to a window has no size yet; measuring and laying it
        // out at exactly 1080x1920 gives draw a full frame to paint.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, parent before children. Only the view's own visibility is
     * checked, so a visible TextView inside a hidden group is still printed.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Empty text falls back to the hint in brackets; with empty text and a null hint
            // nothing is printed.
            if (text.length() > 0) System.out.println("  " + text);
            else if (hint != null) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
