package adapter;

import android.app.Activity;

/**
 * Row holder that knows the screen it belongs to.
 */
public final class ActivityHolder {

    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
