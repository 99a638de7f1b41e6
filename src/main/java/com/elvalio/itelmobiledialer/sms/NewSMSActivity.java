/*
 * Builds a message and its recipient list, then broadcasts them as one send request and closes.
 * Recipients come from the launching intent's number, or from the picker that addRecipient serves.
 * The recipients list and the text view stay in step because addRecipient updates both.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.sndana.k23432.R;

import java.util.ArrayList;
import java.util.List;

import app.recharge.listener.DialogClickListener;
import model.SmsRecipient;

/**
 * Writes a new message to recipients picked from the contacts' numbers; the service sends it.
 */
public class NewSMSActivity extends Activity {

    /**
     * A raw list handed as-is to DialerUtils.showNumberPicker.
     */
    public List numberList = new ArrayList();
    public final List<SmsRecipient> recipients = new ArrayList<>();
    public TextView recipientsView;
    public EditText messageInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_sms);
        recipientsView = findViewById(R.id.recipients);
        messageInput = findViewById(R.id.message_input);
        findViewById(R.id.pick_button).setOnClickListener(v -> pickRecipient());
        findViewById(R.id.send_button).setOnClickListener(v -> send());
        // DialerService.startSms opens the screen for a number: it is the first recipient.
        String number = getIntent().getStringExtra("number");
        if (number != null && !number.isEmpty()) {
            // A recipient from the intent has an empty name, so the view shows its number.
            addRecipient(new SmsRecipient("", number));
        }
    }

    public void addRecipient(SmsRecipient recipient) {
        recipients.add(recipient);
        // A comma goes before every entry but the first. For example, adding Ann and then 555
        // gives "Ann, 555".
        recipientsView.append((recipientsView.length() > 0 ? ", " : "")
                + (recipient.name.isEmpty() ? recipient.number : recipient.name));
    }

    void pickRecipient() {
        DialerUtils.showNumberPicker(this, numberList, new DialogClickListener(2, this));
    }

    void send() {
        // Numbers are copied in the order they were added; with no recipients an empty array is
        // sent.
        String[] to = new String[recipients.size()];
        for (int i = 0; i < to.length; i++) {
            to[i] = recipients.get(i).number;
        }
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The "sendsms" key marks the broadcast's purpose, with an empty value. Numbers travel
        // under "to1" and the message text under "compose".
        intent.putExtra("sendsms", "");
        intent.putExtra("to1", to);
        intent.putExtra("compose", messageInput.getText().toString());
        g1.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The screen closes right after broadcasting, without waiting for any send result.
        finish();
    }
}
