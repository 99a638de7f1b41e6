/*
 * Asks for the one permission named by the "permission" extra as soon as it is created, with
 * request code 1. The answer is passed to a new PermissionResultCallback built from this activity
 * with kind 1, as onGranted or onDenied.
 */
package com.iftalab.runtimepermission;

import androidx.appcompat.app.AppCompatActivity;

import android.content.pm.PackageManager;
import android.os.Bundle;

import app.recharge.listener.PermissionResultCallback;
import permission.PermissionCallback;

/** Asks for the permission named by the "permission" extra and tells {@link #callback} the answer. */
public class PermissionDialogActivity extends AppCompatActivity {
    public static PermissionCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[] {getIntent().getStringExtra("permission")}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionResultCallback result = new PermissionResultCallback(this, 1);
        // An empty grantResults, which the platform gives when the request is interrupted, counts
        // as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            result.onGranted();
        } else {
            result.onDenied();
        }
    }
}
