// Stands in for androidx.fragment.app.Fragment (support library) over the framework
// Fragment: g() = requireActivity, p(int) = getString, C(..) = onCreateView, s() = isAdded.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {
    public FragmentActivity g() {
        return (FragmentActivity) getActivity();
    }

    public String p(int resId) {
        return getString(resId);
    }

    public View C(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return C(inflater, container, savedInstanceState);
    }

    public boolean s() {
        return isAdded();
    }
}
