// Stands in for androidx.fragment.app.BackStackRecord (support library): a transaction
// committed through the framework FragmentManager.
package androidx.fragment.app;

import android.app.FragmentTransaction;

public class BackStackRecord {
    final FragmentManager fragmentManager;
    final FragmentTransaction transaction;

    public BackStackRecord(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        this.transaction = fragmentManager.manager.beginTransaction();
    }

    public void replace(int containerId, Fragment fragment, String tag) {
        transaction.replace(containerId, fragment, tag);
    }

    public int commitInternal(boolean allowStateLoss) {
        int id = allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
        // Runs the commit at once, unlike AndroidX, whose commit only enqueues it for later
        // execution.
        fragmentManager.manager.executePendingTransactions();
        return id;
    }
}
