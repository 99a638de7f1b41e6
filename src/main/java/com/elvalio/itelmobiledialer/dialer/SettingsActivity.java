package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.sndana.k23432.R;

import app.recharge.listener.ConfirmClickListener;
import app.recharge.listener.IpAddressKeyListener;

/**
 * The dialer's settings: language, operator code and server address.
 */
public class SettingsActivity extends Activity {
    public static int cloudRedundancy;

    public SharedPreferences preferences;
    public Spinner languageSpinner;
    public EditText opCodeInput;
    public EditText serverAddressInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        preferences = getSharedPreferences("MobileDialer", 0);
        cloudRedundancy = preferences.getInt("cloud_redundancy", 0);
        languageSpinner = findViewById(R.id.language_spinner);
        opCodeInput = findViewById(R.id.op_code_input);
        serverAddressInput = findViewById(R.id.server_address_input);
        IpAddressKeyListener addressListener = new IpAddressKeyListener();
        serverAddressInput.setKeyListener(addressListener);
        serverAddressInput.setFilters(new InputFilter[]{addressListener});
        opCodeInput.setText(preferences.getString("op_code", ""));
        serverAddressInput.setText(preferences.getString("server_address", ""));
        languageSpinner.setSelection(preferences.getInt("language_iso_position", 0));
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != preferences.getInt("language_iso_position", 0)) {
                    confirmLanguage(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.save_button).setOnClickListener(v -> {
            preferences.edit().putString("op_code", opCodeInput.getText().toString())
                    .putString("server_address", serverAddressInput.getText().toString()).apply();
            setResult(RESULT_OK);
            finish();
        });
    }

    /** Asks before changing the language; declining puts the stored language back. */
    void confirmLanguage(int position) {
        new AlertDialog.Builder(this).setMessage(R.string.change_language).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        preferences.edit().putInt("language_iso_position", position).apply())
                .setNegativeButton(android.R.string.cancel, new ConfirmClickListener(1, this))
                .show();
    }
}
