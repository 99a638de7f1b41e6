// Stands in for androidx.fragment.app.FragmentActivity (support library): an Activity whose
// fragment manager the code reaches under the renamed member r().
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public n0_2 r() {
        return new n0_2(getFragmentManager());
    }
}
