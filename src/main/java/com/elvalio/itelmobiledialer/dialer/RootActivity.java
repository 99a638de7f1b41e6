package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.service.DialerService;

/** The launcher: starts the dialer service and opens the main screen. */
public class RootActivity extends Activity {
    public static boolean isRunning;
    public SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        this.preferences = getSharedPreferences("MobileDialer", 0);
        continueStartup();
    }

    public void continueStartup() {
        startService(new Intent(this, DialerService.class));
        startActivity(new Intent(this, ITelMobileDialerGUI.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }
}
