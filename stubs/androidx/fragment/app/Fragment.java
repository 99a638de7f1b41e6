// Stands in for androidx.fragment.app.Fragment (support library) over the framework Fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
    public FragmentActivity requireActivity() {
        return (FragmentActivity) getActivity();
    }
}
