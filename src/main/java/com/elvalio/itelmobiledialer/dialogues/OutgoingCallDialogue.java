/*
 * Shows a dialog titled with the number from the "phonenumber" extra. The app-name button
 * broadcasts a "startcall" request for that number to the dialer service. Cancel places the call
 * through the system's ACTION_CALL after raising a static flag. Dismissing the dialog only closes
 * the screen. Every path finishes the activity.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.service.DialerService;

/** Asks whether an intercepted outgoing call goes through the dialer or the phone's own dialer. */
public class OutgoingCallDialogue extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String number = getIntent().getStringExtra("phonenumber");
        new AlertDialog.Builder(this).setTitle(number)
                .setPositiveButton(com.sndana.k23432.R.string.app_name, (d, w) -> {
                    sendBroadcast(new Intent(DialerService.GUI_ACTION).setPackage(getPackageName()).putExtra("startcall", number));
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                    // Raised before the call is placed, so the flag is already set when the new
                    // call's outgoing-call broadcast reaches the service's receiver.
                    DialerService.skipOutgoingCallIntercept = true;
                    startActivity(new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:" + number)));
                    finish();
                })
                .setOnCancelListener(d -> finish()).show();
    }
}
