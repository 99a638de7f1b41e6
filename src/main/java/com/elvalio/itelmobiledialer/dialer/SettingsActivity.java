/*
 * Lets the user edit the operator code, the server address and port, and the language, all stored
 * in the "MobileDialer" preferences. onCreate fills the fields from the stored values and wires
 * the listeners. The save button writes the three text fields to preferences and writes
 * "address:port;" to a file when both parts are filled. It then broadcasts to the dialer service
 * and finishes with RESULT_OK. Moving the spinner away from the stored position opens a
 * confirmation dialog, and only that dialog stores the new position.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.sndana.k23432.R;

import app.recharge.listener.ConfirmClickListener;
import app.recharge.listener.IpAddressKeyListener;

/**
 * The dialer's settings: language, operator code and the provisioning server's address and port.
 */
public class SettingsActivity extends Activity {
    /**
     * Read from the stored "cloud_redundancy" value on every onCreate, and 0 when nothing is
     * stored.
     */
    public static int cloudRedundancy;

    public SharedPreferences preferences;
    public Spinner languageSpinner;
    public EditText opCodeInput;
    public EditText serverAddressInput;
    public EditText serverPortInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        preferences = getSharedPreferences("MobileDialer", 0);
        cloudRedundancy = preferences.getInt("cloud_redundancy", 0);
        languageSpinner = findViewById(R.id.language_spinner);
        opCodeInput = findViewById(R.id.op_code_input);
        serverAddressInput = findViewById(R.id.server_address_input);
        serverPortInput = findViewById(R.id.server_port_input);
        // One IpAddressKeyListener object acts both as the key listener and as the only input
        // filter of the address field.
        IpAddressKeyListener addressListener = new IpAddressKeyListener();
        serverAddressInput.setKeyListener(addressListener);
        serverAddressInput.setFilters(new InputFilter[]{addressListener});
        opCodeInput.setText(preferences.getString("op_code", ""));
        serverAddressInput.setText(preferences.getString("server_address", ""));
        serverPortInput.setText(preferences.getString("server_port", ""));
        // The stored position is applied before the listener is attached, and the check inside the
        // listener compares against that same stored value.
        languageSpinner.setSelection(preferences.getInt("language_iso_position", 0));
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the stored position again asks nothing. This includes any callback the
                // spinner delivers for its first selection.
                if (position != preferences.getInt("language_iso_position", 0)) {
                    confirmLanguage(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.save_button).setOnClickListener(v -> {
            String address = serverAddressInput.getText().toString();
            String port = serverPortInput.getText().toString();
            preferences.edit().putString("op_code", opCodeInput.getText().toString())
                    .putString("server_address", address).putString("server_port", port).apply();
            // If the address or the port is empty, the preferences are still saved but no file is
            // written. For example, address "host" and port "5060" write the bytes of
            // "host:5060;".
            if (!address.isEmpty() && !port.isEmpty()) {
                // The saved-server list that provisioning asks (StunProvider.loadStunServers).
                byte[] saved = (address + ":" + port + ";").getBytes();
                DialerUtils.writeFile(this, "SAVED_STUN_IP.txt", saved, 0, saved.length);
            }
            // The running service provisions for the account and registers.
            sendBroadcast(new Intent(DialerService.GUI_ACTION).setPackage(getPackageName())
                    .putExtra("pauseRegistrationAndSendStunRequest", ""));
            // Reaching this line means the values above were stored. Leaving with back sets no
            // result here.
            setResult(RESULT_OK);
            finish();
        });
    }

    /** Asks before changing the language; declining puts the stored language back. */
    void confirmLanguage(int position) {
        // Because the dialog is not cancelable, the user must press a button. The new position is
        // stored only on OK. Cancel is handed to ConfirmClickListener with mode 1 and this screen.
        new AlertDialog.Builder(this).setMessage(R.string.change_language).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        preferences.edit().putInt("language_iso_position", position).apply())
                .setNegativeButton(android.R.string.cancel, new ConfirmClickListener(1, this))
                .show();
    }
}
