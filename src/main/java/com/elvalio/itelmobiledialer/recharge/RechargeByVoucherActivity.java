/*
 * Collects a voucher number and a phone number. On the recharge button it starts a RechargeTask
 * with the screen's RechargeController, both trimmed inputs and a new random UUID. Blank fields
 * reach the task as null rather than as empty strings.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.newMessaging.RechargeController;
import com.sndana.k23432.R;

import java.util.UUID;

import app.recharge.ui.RechargeTask;

/**
 * Recharge by voucher: the voucher number and the phone number to recharge.
 */
public class RechargeByVoucherActivity extends Activity {

    public EditText voucherInput;
    public EditText numberInput;
    public RechargeController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_by_voucher);
        voucherInput = findViewById(R.id.voucher_input);
        numberInput = findViewById(R.id.number_input);
        controller = new RechargeController(this);
        // A new UUID is made on every tap, so each press sends its own identifier.
        findViewById(R.id.recharge_button).setOnClickListener(v -> new RechargeTask(controller,
                textOrNull(voucherInput), textOrNull(numberInput), UUID.randomUUID().toString()).execute());
    }

    /**
     * Input that is only whitespace trims to empty and is returned as null.
     */
    private static String textOrNull(EditText input) {
        String text = input.getText().toString().trim();
        return TextUtils.isEmpty(text) ? null : text;
    }
}
