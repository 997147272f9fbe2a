// Stand-in for the support library's ActionBar: a thin wrapper over the framework ActionBar.
package android.support.v7.app;

/**
 * The support library's ActionBar is abstract; this stub is a concrete wrapper.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setTitle(int resId) {
        bar.setTitle(resId);
    }

    public void setSubtitle(int resId) {
        bar.setSubtitle(resId);
    }

    public void setSubtitle(CharSequence subtitle) {
        bar.setSubtitle(subtitle);
    }

    // The getters let tests read what the screen shows.
    public CharSequence getTitle() {
        return bar.getTitle();
    }

    public CharSequence getSubtitle() {
        return bar.getSubtitle();
    }
}
