// Stand-in for the support library's FragmentTransaction, over the framework's.
package android.support.v4.app;

import android.app.Fragment;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** Replaces what the container holds. */
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        // Takes a framework Fragment, where the support library takes its own Fragment class.
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /** Returns the back stack id; the work runs on the next main-loop pass. */
    public int commit() {
        return transaction.commit();
    }
}
