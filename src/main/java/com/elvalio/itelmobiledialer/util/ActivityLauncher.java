/*
 * Lazily creates one shared launcher whose two methods start the system picker over phone-number
 * rows for a result, from either a platform Fragment or an Activity. The caller's requestCode
 * comes back in that caller's onActivityResult.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.provider.ContactsContract;

/** Starts the phone-number picker for a result. */
public class ActivityLauncher {
    private static ActivityLauncher instance;

    public static ActivityLauncher getInstance() {
        if (instance == null) {
            instance = new ActivityLauncher();
        }
        return instance;
    }

    /**
     * The returned URI points at a single phone row.
     */
    private static Intent pickIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    }

    public void launch(int requestCode, Fragment fragment) {
        fragment.startActivityForResult(pickIntent(), requestCode);
    }

    public void openNumberPicker(Activity activity, int requestCode) {
        activity.startActivityForResult(pickIntent(), requestCode);
    }
}
