/*
 * Rate lookup screen: the typed number is broadcast locally to the service, and the pick button
 * offers numberList in a number picker.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.sndana.k23432.R;

import java.util.ArrayList;
import java.util.List;

import app.recharge.listener.DialogClickListener;

/**
 * Call rate lookup for a number, typed or picked from the contacts' numbers; the service asks the
 * rate server.
 */
public class RateActivity extends Activity {

    public TextView numberInput;
    /**
     * Handed as is to the number picker.
     */
    public List numberList = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate);
        numberInput = findViewById(R.id.number_input);
        findViewById(R.id.pick_button).setOnClickListener(v -> pickNumber());
        findViewById(R.id.rate_button).setOnClickListener(v -> {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            // The raw input, possibly empty, travels under the get_rate_duration key.
            intent.putExtra("get_rate_duration", numberInput.getText().toString());
            // A local broadcast stays inside this process.
            g1.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        });
    }

    void pickNumber() {
        DialerUtils.showNumberPicker(this, numberList, new DialogClickListener(0, this));
    }
}
