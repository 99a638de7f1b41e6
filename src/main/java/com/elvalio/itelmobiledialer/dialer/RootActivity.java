/*
 * Launcher screen that reads the saved provisioning answer for the configured account and decides
 * whether startup may continue. A blocked or restricted answer, or a mandatory update, shows a
 * restart-or-exit dialog; an optional update shows its reason and link; otherwise the service is
 * started and the main screen opened. A LOGIN intent first creates the system account.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.widget.n2_2;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.sndana.k23432.R;

import java.io.ObjectInputStream;

import app.recharge.listener.RestartClickListener;
import app.recharge.listener.RootCancelListener;
import app.recharge.listener.RootTouchListener;
import config.DialerConfigHolder;

/** The launcher: starts the dialer service and opens the main screen. */
public class RootActivity extends Activity {
    public static boolean isRunning;
    public SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        this.preferences = getSharedPreferences("MobileDialer", 0);
        if ("LOGIN".equals(getIntent().getAction())) {
            addAccount();
        }
        findViewById(android.R.id.content).setOnTouchListener(new RootTouchListener(this, 0));
        StunInfo saved = savedStunInfo();
        // Blocked when the saved switch port and address are both 0, a restricted-country message
        // is set, or an update is mandatory.
        if (saved != null && ((saved.SWITCH_PORT == 0 && saved.switchIPInt == 0) || !saved.restrictedCountryErrorMsg.isEmpty()
                || saved.mandatoryAutoUpdate)) {
            // The restricted-country message wins, then the mandatory update reason, then the
            // generic blocked text; example: port and address 0 with neither set shows
            // status_blocked.
            String message = !saved.restrictedCountryErrorMsg.isEmpty() ? saved.restrictedCountryErrorMsg.toString()
                    : saved.mandatoryAutoUpdate ? saved.mandatoryUpdateReason.toString() : getString(R.string.status_blocked);
            new AlertDialog.Builder(this).setMessage(message)
                    .setPositiveButton(R.string.restart, new RestartClickListener(this, 0))
                    .setNegativeButton(R.string.exit, new RestartClickListener(this, 1))
                    .setOnCancelListener(new RootCancelListener(this, 0)).show();
        } else if (saved != null && !saved.autoUpdateUrl.isEmpty()) {
            new AlertDialog.Builder(this).setMessage(saved.mandatoryUpdateReason + "\n" + saved.autoUpdateUrl)
                    .setOnCancelListener(new RootCancelListener(this, 1)).show();
        } else {
            // Reached with no saved answer, or one with nothing to report.
            continueStartup();
        }
    }

    /** The provisioning answer saved for this account (the file RestartClickListener deletes), or null. */
    private StunInfo savedStunInfo() {
        int networkType = DialerConfigHolder.indexOf(DialerService.serverType);
        // A network type of 0 adds no suffix, giving STUN_INFO_ plus the account code.
        String name = "STUN_INFO_" + preferences.getString("op_code", "") + (networkType != 0 ? n2_2.g(networkType, "_") : "");
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(name))) {
            return (StunInfo) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** Started by AccountAuthenticator.addAccount: creates the account for the configured account code and answers the response. */
    private void addAccount() {
        String accountCode = preferences.getString("op_code", "");
        // No account code means no account is added.
        if (accountCode.isEmpty()) {
            return;
        }
        // The account type is the package name (res/xml/authenticator.xml).
        Account account = new Account(accountCode, getPackageName());
        AccountManager.get(this).addAccountExplicitly(account, null, null);
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra("accountAuthenticatorResponse");
        response.onResult(result);
    }

    public void continueStartup() {
        startService(new Intent(this, DialerService.class));
        startActivity(new Intent(this, ITelMobileDialerGUI.class));
        // Finishing keeps the launcher off the back stack behind the main screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }
}
