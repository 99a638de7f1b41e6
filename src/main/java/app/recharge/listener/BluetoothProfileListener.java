/*
 * Handles the headset profile proxy that the Bluetooth adapter hands back for the call screen. The
 * mode decides how target is read: modes 0 and 1 cast it to CallFrameGUIActivity, any other mode
 * casts it to PermissionResultCallback and uses its activity. On connect, the proxy is stored on
 * the activity and, if BLUETOOTH_CONNECT is granted, the connected devices are read, the proxy is
 * closed and the count is saved in connectedHeadsetCount. Exactly one device sends start_bluetooth
 * to the call; otherwise modes 0 and default open the system Bluetooth settings, while mode 1
 * reports no device and stops Bluetooth.
 */
package app.recharge.listener;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.sndana.k23432.R;

import java.util.List;

public final class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
    /**
     * 0 and 1 treat target as the call screen; any other value treats it as a
     * PermissionResultCallback, which is how PermissionResultCallback builds this listener with
     * mode 2.
     */
    public final int mode;
    /**
     * Its runtime type must match mode, or the cast in either callback throws ClassCastException.
     */
    public final Object target;

    public BluetoothProfileListener(int i, Object obj) {
        mode = i;
        target = obj;
    }

	@Override
	public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        CallFrameGUIActivity activity;
        switch (mode) {
            case 0:
                activity = (CallFrameGUIActivity) target;
                // Only the headset profile counts; other profiles are ignored.
                if (profile == BluetoothProfile.HEADSET) {
                    try {
                        // Kept on the activity so onServiceDisconnected can clear it for the same
                        // target.
                        activity.bluetoothHeadset = (BluetoothHeadset)proxy;
                        logging.Logger logger = logging.AppLog.logger;
                        logger.debug("Enters in is checked");
                        // Without BLUETOOTH_CONNECT granted, the branch stops after storing the
                        // proxy, with no toast and no call action.
                        if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            List<BluetoothDevice> mDevices;
                            mDevices = activity.bluetoothHeadset.getConnectedDevices();
                            // The device list is taken before the proxy is closed; reading devices
                            // after this line would use a closed proxy.
                            activity.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, activity.bluetoothHeadset);
                            logger.debug("Connected headset count :  %s", mDevices.size());
                            // The count is assigned inside the log call, so removing this log line
                            // would also drop the stored count.
                            logger.debug("Connected headset count var:  %s", activity.connectedHeadsetCount = mDevices.size());
                            // Only a count of exactly one is used; for example 0 or 2 connected
                            // headsets both open the Bluetooth settings screen.
                            if (activity.connectedHeadsetCount == 1) {
                                Toast.makeText(activity, activity.getString(R.string.bluetooth_on), Toast.LENGTH_SHORT).show();
                                activity.sendCallAction("from_call", "start_bluetooth");
                            } else {
                                // Set before the settings screen is started, so the flag is
                                // already true when the activity is paused.
                                activity.openedBluetoothSettings = true;
                                Intent enableBtIntent = new Intent();
                                enableBtIntent.setAction("android.settings.BLUETOOTH_SETTINGS");
                                activity.startActivity(enableBtIntent);
                            }
                        }
                    } catch (Exception e) {
                        // Failures from the proxy cast, the permission check or the device query
                        // are logged here and not rethrown; the cast of target above sits outside
                        // this try.
                        logging.AppLog.error(e);
                    }
                }
                return;
            case 1:
                activity = (CallFrameGUIActivity) target;
                try {
                    // Here the profile check sits inside the try, so a wrong target type is not
                    // caught either way, since the cast of target comes first.
                    if (profile == BluetoothProfile.HEADSET) {
                        activity.bluetoothHeadset = (BluetoothHeadset)proxy;
                        logging.Logger logger = logging.AppLog.logger;
                        logger.debug("Enters");
                        if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            List<BluetoothDevice> mDevices = activity.bluetoothHeadset.getConnectedDevices();
                            activity.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, activity.bluetoothHeadset);

                            logger.debug("Connected headset count :  %s", mDevices.size());

                            // Stores the count and tests it in one expression.
                            if ((activity.connectedHeadsetCount = mDevices.size()) == 1) {
                                Toast.makeText(activity, R.string.bluetooth_on, Toast.LENGTH_LONG).show();
                                activity.sendCallAction("from_call", "start_bluetooth");

                            } else {
                                // Any count other than one ends here, for example two connected
                                // headsets also shows the no-device message and stops Bluetooth.
                                Toast.makeText(activity, R.string.no_connected_device, Toast.LENGTH_LONG).show();
                                activity.sendCallAction("from_call", "stop_bluetooth");
                                // Unchecks the Bluetooth button so it matches the stop_bluetooth
                                // action just sent.
                                activity.bluetoothButton.setChecked(false);
                            }
                        }
                    }
                } catch (Exception e) {
                    logging.AppLog.error(e);
                }
                return;
            default:
                // Reaches the call screen through the callback that requested the permission.
                PermissionResultCallback callback = (PermissionResultCallback) target;
                if (profile == BluetoothProfile.HEADSET) {
                    try {
                        // This cast is inside the try, so an activity of another type is logged
                        // rather than thrown.
                        activity = (CallFrameGUIActivity) callback.activity;
                        activity.bluetoothHeadset = (BluetoothHeadset)proxy;
                        logging.Logger logger = logging.AppLog.logger;
                        logger.debug("Enters in is checked");
                        if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            List<BluetoothDevice> mDevices;
                            mDevices = activity.bluetoothHeadset.getConnectedDevices();
                            activity.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, activity.bluetoothHeadset);
                            logger.debug("Connected headset count :  %s", mDevices.size());
                            // Same flow as mode 0, with the count assigned on its own line before
                            // it is logged.
                            activity.connectedHeadsetCount = mDevices.size();
                            logger.debug("Connected headset count var:  %s", activity.connectedHeadsetCount);
                            if (activity.connectedHeadsetCount == 1) {
                                Toast.makeText(activity, activity.getString(R.string.bluetooth_on), Toast.LENGTH_SHORT).show();
                                activity.sendCallAction("from_call", "start_bluetooth");
                            } else {
                                activity.openedBluetoothSettings = true;
                                Intent enableBtIntent = new Intent();
                                enableBtIntent.setAction("android.settings.BLUETOOTH_SETTINGS");
                                activity.startActivity(enableBtIntent);
                            }
                        }
                    } catch (Exception e) {
                        logging.AppLog.error(e);
                    }
                }
        }
	}

	/**
	 * Clears the stored headset only for the headset profile. target is read by mode, as in
	 * onServiceConnected.
	 */
	@Override
	public final void onServiceDisconnected(int profile) {
        // Each branch only clears the stored field; the proxy is not closed here.
        switch (mode) {
            case 0:
                if (profile == BluetoothProfile.HEADSET) {
                    ((CallFrameGUIActivity) target).bluetoothHeadset = null;
                }
                return;
            case 1:
                if (profile == BluetoothProfile.HEADSET) {
                    ((CallFrameGUIActivity) target).bluetoothHeadset = null;
                }
                return;
            // The callback's activity must be a CallFrameGUIActivity, as in the connect path.
            default:
                if (profile == BluetoothProfile.HEADSET) {
                    ((CallFrameGUIActivity) ((PermissionResultCallback) target).activity).bluetoothHeadset = null;
                }
        }
	}
}
