// Stands in for androidx.fragment.app.BackStackRecord (support library, renamed a_2): a transaction
// committed through the framework FragmentManager.
package androidx.fragment.app;

import android.app.FragmentTransaction;

public class a_2 {
    final n0_2 fragmentManager;
    final FragmentTransaction transaction;

    public a_2(n0_2 fragmentManager) {
        this.fragmentManager = fragmentManager;
        this.transaction = fragmentManager.manager.beginTransaction();
    }

    public void g(int containerId, w_2 fragment, String tag) {
        transaction.replace(containerId, fragment, tag);
    }

    public int d(boolean allowStateLoss) {
        int id = allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
        fragmentManager.manager.executePendingTransactions();
        return id;
    }
}
