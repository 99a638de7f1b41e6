// Stands in for androidx.fragment.app.Fragment (support library) over the framework
// Fragment: g() = requireActivity, p(int) = getString.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
    public FragmentActivity g() {
        return (FragmentActivity) getActivity();
    }

    public String p(int resId) {
        return getString(resId);
    }
}
