/*
 * Main dialer screen that shows status, balance and registration from static fields the service
 * sets, and walks the user through startup checks. check holds the next step: runChecks opens the
 * network dialog or the account dialog for it, while onDialogFinished, the return from Wi-Fi
 * settings and request code 1 move check forward or reset it before running the checks again.
 * Dialogs are the activity's managed dialogs, built once per id in onCreateDialog and given fresh
 * status text in onPrepareDialog. Menu items index two parallel arrays of names and screens.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeReportActivity;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.sndana.k23432.R;

import app.recharge.listener.ConfirmClickListener;
import app.recharge.listener.GuiCancelListener;
import app.recharge.listener.GuiDialogClickListener;

/**
 * The dialer's main screen: status, balance and registration state, the startup checks (network,
 * then account), each asked in a dialog, and an options menu that opens the other screens.
 */
public class ITelMobileDialerGUI extends Activity {
    public static boolean isRunning;
    /**
     * The live screen for refresh(); cleared in onDestroy only if it still points here.
     */
    public static ITelMobileDialerGUI instance;
    /** Set by DialerService. */
    public static volatile String statusText = "";
    public static volatile String balanceText = "";
    public static volatile boolean registered;

    /** The options menu: each item's name and the screen it opens. */
    static final int[] MENU_NAMES = {R.string.rates, R.string.notifications, R.string.new_sms, R.string.recharge,
            R.string.mobile_top_up, R.string.money_transfer, R.string.settings};
    /**
     * Must keep the same length and order as MENU_NAMES: item id i opens MENU_SCREENS[i], so id 3,
     * recharge, opens RechargeReportActivity.
     */
    static final Class<?>[] MENU_SCREENS = {RateActivity.class, NotificationActivity.class, NewSMSActivity.class,
            RechargeReportActivity.class, MobileTopUpActivity.class, MoneyTransferActivity.class, SettingsActivity.class};

    public boolean openedWifiSettings;
    /** The startup check to run next: 0 network, 1 account, 2 none. */
    public int check;
    public SharedPreferences preferences;
    public TextView statusView;
    public TextView balanceView;
    public TextView registrationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Same preferences file as RootActivity; mode 0 keeps it private to the app.
        preferences = getSharedPreferences("MobileDialer", 0);
        statusView = findViewById(R.id.status_text);
        balanceView = findViewById(R.id.balance_text);
        registrationView = findViewById(R.id.registration_state);
        isRunning = true;
        instance = this;
        showState();
        runChecks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (openedWifiSettings) {
            openedWifiSettings = false;
            // Returning from Wi-Fi settings starts over at the network check.
            check = 0;
            runChecks();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // The result for request code 1 resumes at the account check whatever the result code.
            check = 1;
            runChecks();
        }
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        // A newer instance may already have replaced this one; clearing it would stop refresh()
        // reaching the live screen.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU_NAMES.length; i++) {
            menu.add(Menu.NONE, i, i, MENU_NAMES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, MENU_SCREENS[item.getItemId()]));
        return true;
    }

    /** Shows the values DialerService set, on the main thread. */
    public static void refresh() {
        // Read once into a local so the null check and the call use the same instance.
        ITelMobileDialerGUI gui = instance;
        if (gui != null) {
            gui.runOnUiThread(gui::showState);
        }
    }

    void showState() {
        statusView.setText(statusText);
        balanceView.setText(balanceText);
        registrationView.setText(registered ? R.string.registered : R.string.not_registered);
    }

    void runChecks() {
        // Example: check 0 with no network opens dialog 1 and leaves check at 0; check 0 with a
        // network and no op_code sets check to 1 and opens dialog 2; check 2, or a network and an
        // op_code, shows nothing.
        if (check == 0 && !networkAvailable()) {
            showAppDialog(1, buildDialogArgs());
        } else if (check <= 1 && preferences.getString("op_code", "").isEmpty()) {
            check = 1;
            showAppDialog(2, buildDialogArgs());
        }
    }

    boolean networkAvailable() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one not connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    /** The current check's dialog is done: go on with the next check. */
    public void onDialogFinished() {
        // Example: finishing the network dialog at check 0 makes it 1, so runChecks skips the
        // network test and looks at the account.
        check++;
        runChecks();
    }

    public Bundle buildDialogArgs() {
        // Status and balance are copied at call time; onPrepareDialog reads them from this bundle.
        Bundle args = new Bundle();
        args.putString("status", statusText);
        args.putString("balance", balanceText);
        return args;
    }

    public void showAppDialog(int id, Bundle args) {
        showDialog(id, args);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Ids 1 and 2 are the network and account dialogs; any other id builds the status dialog,
        // whose cancel listener gets kind 1 for id 14 and 2 otherwise.
        switch (id) {
            case 1:
                builder.setTitle(R.string.no_network).setMessage(R.string.no_network_message)
                        .setPositiveButton(R.string.wifi_settings, new GuiDialogClickListener(this, 1))
                        .setNeutralButton(R.string.status, new GuiDialogClickListener(this, 3))
                        .setNegativeButton(R.string.exit, new GuiDialogClickListener(this, 2))
                        .setOnCancelListener(new GuiCancelListener(this, 0));
                break;
            case 2:
                builder.setTitle(R.string.account).setMessage(R.string.account_not_set)
                        .setPositiveButton(R.string.settings, new ConfirmClickListener(0, this))
                        .setNeutralButton(R.string.status, new GuiDialogClickListener(this, 4))
                        .setNegativeButton(R.string.later, new GuiDialogClickListener(this, 0))
                        .setOnCancelListener(new GuiCancelListener(this, 2));
                break;
            default:
                builder.setTitle(R.string.status).setMessage("")
                        .setPositiveButton(android.R.string.ok, new GuiDialogClickListener(this, 0))
                        .setOnCancelListener(new GuiCancelListener(this, id == 14 ? 1 : 2));
                break;
        }
        return builder.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Only ids 13 and 14 get the status text; since showDialog reuses a created dialog, this
        // runs on every showing and keeps the text current.
        if (id == 13 || id == 14) {
            ((AlertDialog) dialog).setMessage(args.getString("status") + "\n" + args.getString("balance"));
        }
    }
}
