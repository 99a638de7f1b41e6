/*
 * Call screen that mirrors the call state and turns button presses into broadcasts to the dialer
 * service. It reads the current state at creation, then follows state broadcasts through a
 * receiver registered for the activity's lifetime, closing itself once the state is READY. Toggles
 * and seek bars delegate to listener objects given this activity and a kind number; Bluetooth
 * audio goes through a permission dialog and the headset profile proxy, which is requested again
 * on return from Bluetooth settings or from the enable-Bluetooth request.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.iftalab.runtimepermission.PermissionDialogActivity;
import com.sndana.k23432.R;

import app.recharge.listener.BluetoothProfileListener;
import app.recharge.listener.PermissionResultCallback;
import app.recharge.listener.SeekBarListener;
import app.recharge.listener.ToggleListener;
import app.recharge.listener.VisibilityAnimatorListener;

/** The call screen: number, state, mute, speaker, Bluetooth, sound, voice gains, answer and end. */
public class CallFrameGUIActivity extends AppCompatActivity {
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isRunning;
    public boolean overlayVisible;
    public View overlayView;
    public CompoundButton bluetoothButton;
    public TextView statusView;
    public BluetoothHeadset bluetoothHeadset;
    public BluetoothAdapter bluetoothAdapter;
    public int connectedHeadsetCount;
    public boolean openedBluetoothSettings;

    private final BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a state extra passes null, which the READY check treats as a
            // call not yet ended.
            showState(intent.getStringExtra("state"));
        }
    };

    /** Shows the call's state; READY (the call ended or was refused) closes the screen. */
    void showState(String state) {
        statusView.setText(state);
        if ("READY".equals(state)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        setContentView(R.layout.call_frame);
        ((TextView) findViewById(R.id.call_number)).setText(getIntent().getStringExtra("number"));
        statusView = findViewById(R.id.call_status);
        ((CompoundButton) findViewById(R.id.call_mute)).setOnCheckedChangeListener(new ToggleListener(this, 0));
        ((CompoundButton) findViewById(R.id.call_speaker)).setOnCheckedChangeListener(new ToggleListener(this, 1));
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        bluetoothButton = findViewById(R.id.call_bluetooth);
        bluetoothButton.setOnCheckedChangeListener(new ToggleListener(this, 2));
        ((CompoundButton) findViewById(R.id.call_sound)).setOnCheckedChangeListener(new ToggleListener(this, 3));
        SeekBar terGain = findViewById(R.id.call_ter_gain);
        // Progress is the gain minus one, so a gain of 1 puts the thumb at 0 and a gain of 5 at 4.
        terGain.setProgress(StunProvider.getStunInfo2().terVoiceGain - 1);
        terGain.setOnSeekBarChangeListener(new SeekBarListener(this, 0));
        SeekBar orgGain = findViewById(R.id.call_org_gain);
        orgGain.setProgress(StunProvider.getStunInfo2().orgVoiceGain - 1);
        orgGain.setOnSeekBarChangeListener(new SeekBarListener(this, 1));
        overlayView = findViewById(R.id.call_overlay);
        View accept = findViewById(R.id.call_accept);
        // The answer button appears only when the starting intent flags an incoming call, and it
        // hides itself after sending accept.
        accept.setVisibility(getIntent().getBooleanExtra("incoming", false) ? View.VISIBLE : View.GONE);
        accept.setOnClickListener(v -> {
            sendCallAction("from_call", "accept");
            v.setVisibility(View.GONE);
        });
        // Ending sends the reject action for incoming and outgoing calls alike.
        findViewById(R.id.call_end).setOnClickListener(v -> sendCallAction("from_call", "reject"));
        overlayView.setOnClickListener(v -> {
            // overlayVisible is cleared at once, before the fade finishes.
            overlayVisible = false;
            overlayView.animate().alpha(0f).setListener(new VisibilityAnimatorListener(this));
        });
        // Not exported, so only broadcasts from this app reach it; it is unregistered in
        // onDestroy.
        registerReceiver(callStateReceiver, new IntentFilter(SIPProvider.CALL_ACTION), Context.RECEIVER_NOT_EXPORTED);
        // Reading SIPProvider.callState here shows the state without waiting for a broadcast; a
        // call already READY closes the screen at once.
        showState(SIPProvider.callState.name());
    }

    /** Back from the Bluetooth settings: look at the connected headsets again. */
    @Override
    protected void onResume() {
        super.onResume();
        if (openedBluetoothSettings) {
            // Cleared before asking for the proxy so later resumes do not ask again.
            openedBluetoothSettings = false;
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfileListener(1, this), BluetoothProfile.HEADSET);
        }
    }

    /** Bluetooth switched on at the user's request (code 100): fetch the headset proxy. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused or cancelled request, or any other request code, leaves Bluetooth audio
        // unchanged.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfileListener(0, this), BluetoothProfile.HEADSET);
        }
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate.
        unregisterReceiver(callStateReceiver);
        isRunning = false;
        super.onDestroy();
    }

    /** Hands an in-call action to the service's receiver. */
    public void sendCallAction(String key, String value) {
        // setPackage keeps the broadcast inside this app; the key names the source and the value
        // the action.
        sendBroadcast(new Intent(DialerService.GUI_ACTION).setPackage(getPackageName()).putExtra(key, value));
    }

    /** Speaker on or off. */
    public void applyToggleState(boolean on) {
        sendCallAction("from_call", on ? "start_speaker" : "stop_speaker");
    }

    /** Bluetooth headset audio on (after the Bluetooth permission and the headset proxy) or off. */
    public void applySwitchState(boolean on) {
        if (!on) {
            sendCallAction("from_call", "stop_bluetooth");
            return;
        }
        // The static callback is set before the permission activity starts, so it is in place when
        // the result arrives.
        PermissionDialogActivity.callback = new PermissionResultCallback(this, 0);
        startActivity(new Intent(this, PermissionDialogActivity.class).putExtra("permission", Manifest.permission.BLUETOOTH_CONNECT));
    }

    public static void refreshSeekBar(CallFrameGUIActivity activity, SeekBar seekBar) {
        // Only redraws the bar; the activity argument is not used.
        seekBar.invalidate();
    }

    public static void showSeekBarValue(CallFrameGUIActivity activity, SeekBar seekBar, int value) {
        ((TextView) activity.findViewById(R.id.call_gain_value)).setText(String.valueOf(value));
    }
}
