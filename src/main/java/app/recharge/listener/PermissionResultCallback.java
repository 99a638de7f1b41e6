/*
 * Permission callback whose mode picks the flow. Mode 0 serves the call screen's Bluetooth button:
 * when granted it asks to turn the adapter on if it is off, or else requests the headset profile
 * proxy; when denied it shows a toast and stops Bluetooth on the call. Any other mode forwards the
 * result to the static PermissionDialogActivity.callback and then finishes the dialog activity.
 */
package app.recharge.listener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.iftalab.runtimepermission.PermissionDialogActivity;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

import permission.PermissionCallback;

public final class PermissionResultCallback implements PermissionCallback {

    public final int mode;
    public final AppCompatActivity activity;

    public PermissionResultCallback(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        switch (mode) {
            case 0: {
                CallFrameGUIActivity cfguiActivity = (CallFrameGUIActivity) activity;
                if(!cfguiActivity.bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 100 hands the enable result to the activity; in this path no
                    // profile proxy is requested here.
                    cfguiActivity.startActivityForResult(enableBtIntent, 100);
                } else {
                    // Mode 2 sends the listener to its default branch, which reads the call screen
                    // from this callback's activity.
                    BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfileListener(2, this);
                    cfguiActivity.bluetoothAdapter.getProfileProxy(cfguiActivity, mProfileListener, BluetoothProfile.HEADSET);
                }
                return;
            }
            default:
                // Forwards before finishing, so PermissionDialogActivity.callback must be set by
                // the time this runs.
                PermissionDialogActivity.callback.onGranted();
                ((PermissionDialogActivity) activity).finish();
        }
    }
    @Override
    public final void onDenied() {
        switch(mode) {
            case 0: {
                CallFrameGUIActivity cfguiActivity = (CallFrameGUIActivity) activity;
                Toast.makeText(cfguiActivity,"Bluetooth permission denied",Toast.LENGTH_SHORT).show();
                // Sends stop_bluetooth so the call drops Bluetooth audio when the permission is
                // refused.
                cfguiActivity.sendCallAction("from_call", "stop_bluetooth");
                return;
            }
            default:
                PermissionDialogActivity.callback.onDenied();
                ((PermissionDialogActivity) activity).finish();
        }
    }
}
