/*
 * Shows the recharge report layout and gives the options button an OpenOptionsListener built with
 * this screen.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.os.Bundle;

import com.sndana.k23432.R;

import app.recharge.ui.OpenOptionsListener;

/**
 * Recharge report, with the way to the recharge options.
 */
public class RechargeReportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_report);
        findViewById(R.id.options_button).setOnClickListener(new OpenOptionsListener(this));
    }
}
