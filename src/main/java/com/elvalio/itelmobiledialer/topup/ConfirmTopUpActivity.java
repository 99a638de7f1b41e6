package com.elvalio.itelmobiledialer.topup;

import android.os.Handler;

import app.topup.TopUpClient;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/** Confirms a top-up before it is sent. */
public class ConfirmTopUpActivity extends BaseActivity {
    public TopUpClient client;
    public int operatorIndex;
    public String recipientNumber;
    public Handler handler;
}
