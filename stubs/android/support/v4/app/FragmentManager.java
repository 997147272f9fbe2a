// Stand-in for the support library's (shrunk) FragmentManager, over android.app.FragmentManager.
// a() begins a transaction, d() is the back stack's count, b() pops it.
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction a() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public int d() {
        return manager.getBackStackEntryCount();
    }

    /** Asynchronous like the framework's popBackStack: it runs on the next main-loop pass. */
    public void b() {
        manager.popBackStack();
    }
}
