// Stands in for androidx.fragment.app.FragmentActivity (support library): an Activity whose
// fragment manager the code reaches as getSupportFragmentManager().
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
