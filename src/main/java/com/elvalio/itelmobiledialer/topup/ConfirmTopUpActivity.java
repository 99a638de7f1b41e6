/*
 * Confirms a mobile top-up for one recipient and operator taken from the launching intent. The
 * cost shown comes from the TopUpClient singleton's amountResponse, so that must already be filled
 * when the screen opens. The confirm and back buttons are handled by listener classes that receive
 * this activity. The result comes back as a broadcast, whose handler reads client.topUpResult, not
 * the intent.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import app.topup.ConfirmTopUpBackListener;
import app.topup.ConfirmTopUpClickListener;
import app.topup.TopUpClient;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sndana.k23432.R;

/** Shows what a top-up will cost, sends it on confirm and shows the server's result. */
public class ConfirmTopUpActivity extends BaseActivity {
    public TopUpClient client;
    public int operatorIndex;
    public String recipientNumber;
    public Handler handler;
    public TextView result;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_top_up_layout);
        handler = new Handler();
        client = TopUpClient.getInstance(this);
        recipientNumber = getIntent().getStringExtra("number");
        // Defaults to operator index 0 when the intent has no "operator" extra.
        operatorIndex = getIntent().getIntExtra("operator", 0);
        ((TextView) findViewById(R.id.recipient_number)).setText(recipientNumber);
        ((TextView) findViewById(R.id.total_cost)).setText(client.amountResponse.orgCost + " " + client.amountResponse.systemCurrency);
        result = (TextView) findViewById(R.id.top_up_result);
        findViewById(R.id.confirm_button).setOnClickListener(new ConfirmTopUpClickListener(this));
        findViewById(R.id.back_button).setOnClickListener(new ConfirmTopUpBackListener(this));
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Assumes a progress dialog was shown when the request was sent; the broadcast
                // only signals that topUpResult is ready.
                TopUpClient.progressDialog.dismiss();
                result.setText(client.topUpResult.statusMessage);
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        registerReceiver(receiver, new IntentFilter("com.elvalio.itelmobiledialer.topup.TOP_UP"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
