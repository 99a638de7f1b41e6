// Stands in for androidx.fragment.app.FragmentManager (support library, renamed n0_2): wraps the
// framework FragmentManager.
package androidx.fragment.app;

import android.app.FragmentManager;

public class n0_2 {
    final FragmentManager manager;

    public n0_2(FragmentManager manager) {
        this.manager = manager;
    }
}
