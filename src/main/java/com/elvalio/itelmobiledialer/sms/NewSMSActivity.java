package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import model.SmsRecipient;

/**
 * Writes a new message to recipients picked from a number list.
 */
public class NewSMSActivity extends Activity {

    public List numberList = new ArrayList();
    public final List<SmsRecipient> recipients = new ArrayList<>();

    public void addRecipient(SmsRecipient recipient) {
        recipients.add(recipient);
    }
}
