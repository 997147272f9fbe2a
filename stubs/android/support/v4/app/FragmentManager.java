// Stand-in for the support library's FragmentManager, over android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    /**
     * The support library's FragmentManager is abstract; this stub is a concrete wrapper.
     */
    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public int getBackStackEntryCount() {
        return manager.getBackStackEntryCount();
    }

    /** Asynchronous like the framework's popBackStack: it runs on the next main-loop pass. */
    public void popBackStack() {
        manager.popBackStack();
    }
}
