/*
 * Follows what happens when the call screen's Bluetooth switch is turned on. The screen asks for
 * BLUETOOTH_CONNECT through the permission dialog activity. Once the permission is granted, the
 * screen should count one connected headset and broadcast a start_bluetooth from_call command. The
 * adapter is enabled and given a headset proxy with one connected device before the switch is
 * touched, so the expected count is fixed in advance.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CompoundButton;

import com.iftalab.runtimepermission.PermissionDialogActivity;
import com.sndana.k23432.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothHeadset;

@RunWith(RobolectricTestRunner.class)
public class CallBluetoothTest {
    @Test
    public void grantingBluetoothOnTheCallScreenCountsTheHeadsetAndStartsBluetoothAudio() {
        CallFrameGUIActivity call = Robolectric.buildActivity(CallFrameGUIActivity.class,
                new Intent().putExtra("number", "8801700000002")).setup().get();
        BluetoothAdapter adapter = ((BluetoothManager) call.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        // Shadow.newInstanceOf builds a headset without a platform proxy connection. Its shadow
        // holds the connected-device list, and setProfileProxy below makes it the proxy the
        // adapter hands out for HEADSET.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:AA:BB"));
        Shadows.shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        ((CompoundButton) call.findViewById(R.id.call_bluetooth)).setChecked(true);
        // Turning the switch on starts the permission activity, not a direct request, and that
        // intent names the permission in its permission extra.
        Intent ask = Shadows.shadowOf(call).getNextStartedActivity();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, ask.getStringExtra("permission"));
        // The grant goes to the shadow application as well as to the dialog's result callback, so
        // the call screen's own permission checks pass afterwards.
        Shadows.shadowOf(call.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        PermissionDialogActivity dialog = Robolectric.buildActivity(PermissionDialogActivity.class, ask).setup().get();
        dialog.onRequestPermissionsResult(1, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, call.connectedHeadsetCount);
        List<Intent> sent = Shadows.shadowOf(call.getApplication()).getBroadcastIntents();
        // Only the last broadcast is read, so broadcasts sent while the screen was being set up do
        // not affect the check.
        assertEquals("start_bluetooth", sent.get(sent.size() - 1).getStringExtra("from_call"));
    }
}
