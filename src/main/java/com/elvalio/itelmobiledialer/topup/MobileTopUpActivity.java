/*
 * Runs the mobile top-up form. onCreate copies the provisioned server address and the saved
 * credentials into TopUpClient's static fields before taking its shared instance. It then wires
 * the spinners and buttons to listener objects, registers for four reply broadcasts and starts a
 * WorkerTask of kind 5. Each reply comes back through onServerReply, which closes the client's
 * progress dialog and then shows an error, fills a spinner from the client's lists, or opens
 * ConfirmTopUpActivity with the typed number and operatorIndex. onActivityResult fills the number
 * field from a picked row, and onDestroy drops the receiver.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.notification.WorkerTask;
import app.topup.ClearNumberListener;
import app.topup.SpinnerSelectionListener;
import app.topup.TopUpBackListener;
import app.topup.TopUpClient;
import app.topup.TopUpItem;
import app.topup.TopUpSubmitListener;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sndana.k23432.R;

import java.util.ArrayList;

/**
 * Mobile top-up screen: country, operator, amount and number. The server address comes from
 * provisioning (SIPProvider.topUpServerAddress).
 */
public class MobileTopUpActivity extends BaseActivity {
    public TopUpClient client;
    public Spinner countrySpinner;
    public Spinner operatorSpinner;
    public Spinner amountSpinner;
    public EditText numberInput;
    public TextView amountInput;
    public Handler handler;
    public int step;
    public View inputView;
    public int operatorIndex;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_top_up_layout);
        handler = new Handler();
        // Without a provisioned top-up server, TopUpClient keeps whatever host and port it already
        // held.
        if (SIPProvider.topUpServerAddress != null) {
            TopUpClient.host = SIPProvider.topUpServerAddress.getHostString();
            TopUpClient.port = SIPProvider.topUpServerAddress.getPort();
        }
        // Saved username and password are copied into TopUpClient before getInstance is called; a
        // missing key gives an empty string.
        SharedPreferences preferences = getSharedPreferences("MobileDialer", 0);
        TopUpClient.userName = preferences.getString("username", "");
        TopUpClient.secretKey = preferences.getString("password", "");
        client = TopUpClient.getInstance(this);
        inputView = findViewById(R.id.input_holder);
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        operatorSpinner = (Spinner) findViewById(R.id.operator_spinner);
        amountSpinner = (Spinner) findViewById(R.id.amount_spinner);
        numberInput = (EditText) findViewById(R.id.number_input);
        amountInput = (TextView) findViewById(R.id.amount_input);
        // The country spinner passes 1 and the operator spinner 0 to SpinnerSelectionListener; the
        // amount spinner gets no listener here.
        countrySpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 1));
        operatorSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 0));
        findViewById(R.id.clear_number).setOnClickListener(new ClearNumberListener(this));
        findViewById(R.id.submit_button).setOnClickListener(new TopUpSubmitListener(this));
        findViewById(R.id.back_button).setOnClickListener(new TopUpBackListener(this));
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onServerReply(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
        filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
        filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
        filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
        // RECEIVER_NOT_EXPORTED stops broadcasts from other apps with these actions from reaching
        // the receiver.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        new WorkerTask(5, this).execute(new String[]{""});
    }

    /**
     * Builds a spinner adapter from the items' names in list order; each element must be a
     * TopUpItem or the cast throws.
     */
    private ArrayAdapter names(ArrayList items) {
        ArrayList<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(((TopUpItem) item).name);
        }
        return new ArrayAdapter(this, R.layout.simple_spinner_item, names);
    }

    void onServerReply(String action) {
        // The progress dialog is dismissed on every reply kind, login failure included, so it must
        // already exist when any of these broadcasts arrives.
        TopUpClient.progressDialog.dismiss();
        if (action.endsWith("LOGIN_FAILED")) {
            Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
        } else if (action.endsWith("TOP_UP_COUNTRY_LIST")) {
            countrySpinner.setAdapter(names((ArrayList) client.countryList.countries));
        } else if (action.endsWith("TOP_UP_OPERATOR_LIST")) {
            operatorSpinner.setAdapter(names((ArrayList) client.operatorList.operators));
        } else if (!"0".equals(client.amountResponse.balanceStatus)) {
            Toast.makeText(this, client.amountResponse.statusMessage, Toast.LENGTH_LONG).show();
        } else {
            // step is set to 1 and the input area disabled before the confirm screen opens;
            // operatorIndex goes as an int extra.
            step = 1;
            inputView.setEnabled(false);
            startActivity(new Intent(this, ConfirmTopUpActivity.class)
                    .putExtra("number", numberInput.getText().toString()).putExtra("operator", operatorIndex));
        }
    }

    // The number picked after the Clear button (ClearNumberListener, 12321).
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 12321 with a content URI is handled; a cancelled pick brings null data and
        // is ignored.
        if (requestCode != 12321 || data == null || data.getData() == null) {
            return;
        }
        // Column data1 of the picked row goes into the number field; an empty cursor leaves the
        // field unchanged.
        Cursor cursor = getContentResolver().query(data.getData(), new String[]{"data1"}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            numberInput.setText(cursor.getString(0));
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
