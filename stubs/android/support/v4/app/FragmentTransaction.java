// Stand-in for the support library's (shrunk) FragmentTransaction, over the framework's.
// a(id, fragment) replaces what the container holds, a() adds to the back stack, d() commits.
package android.support.v4.app;

import android.app.Fragment;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction a(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction a() {
        transaction.addToBackStack(null);
        return this;
    }

    /** Returns the back stack id like commit(); the work runs on the next main-loop pass. */
    public int d() {
        return transaction.commit();
    }
}
