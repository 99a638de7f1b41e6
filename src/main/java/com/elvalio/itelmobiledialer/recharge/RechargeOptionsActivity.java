/*
 * Shows the recharge options layout. Its voucher button opens RechargeByVoucherActivity, which is
 * the only option wired here.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sndana.k23432.R;

/**
 * The ways to recharge.
 */
public class RechargeOptionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_options);
        findViewById(R.id.voucher_button).setOnClickListener(
                v -> startActivity(new Intent(this, RechargeByVoucherActivity.class)));
    }
}
