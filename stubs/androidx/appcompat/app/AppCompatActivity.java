// Stands in for androidx.appcompat.app.AppCompatActivity (support library): an Activity, used only through framework members.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
