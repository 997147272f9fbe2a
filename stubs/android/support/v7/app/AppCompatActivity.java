// Stand-in for the support library's AppCompatActivity: a plain framework Activity whose
// "support" action bar and fragment manager hand on to the framework's own.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // Makes a new wrapper on each call, where the support library returns the same manager.
        return new FragmentManager(getFragmentManager());
    }

    /** Needs a theme without a window action bar (e.g. Theme.Material.Light.NoActionBar). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** Null when the window has no action bar, as in the support library. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
