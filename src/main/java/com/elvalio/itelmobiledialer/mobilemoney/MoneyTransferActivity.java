/*
 * Sets up the money transfer screen. It points the shared MoneyTransferConnection at the
 * provisioned server, loads the stored username and password into it, registers two not-exported
 * receivers, and then starts a task. Server replies arrive as broadcasts. MoneyTransferReceiver
 * takes the login, country-list, amount and transfer actions. onServerReply takes bank lists,
 * failed logins, amount retries and status checks. Both receivers get login success and the
 * country list. Static fields hold the connection and the transfer state used by the tasks and
 * fragments. onDestroy unregisters both receivers and drops the shared connection instance.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.i_2;
import androidx.profileinstaller.MoneyTransferConnection;

import app.moneytransfer.AppState;
import app.moneytransfer.CheckMobileMoneyStatusTask;
import app.moneytransfer.ConfirmationFragment;
import app.moneytransfer.MoneyTransferDialogListener;
import app.moneytransfer.MoneyTransferReceiver;
import app.moneytransfer.MoneyTransferTask;
import app.moneytransfer.MoneyTransferFormFragment;
import app.moneytransfer.TransactionResponse;
import app.moneytransfer.TransferDetails;
import app.moneytransfer.TransferTask;

import com.elvalio.itelmobiledialer.util.BankList;
import com.sndana.k23432.R;

import database.NotificationDatabase;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * Mobile money transfer screen: hosts the form and the confirmation fragment and talks to the money
 * transfer server through MoneyTransferConnection, at the address provisioning gives (BankList.server).
 */
public class MoneyTransferActivity extends FragmentActivity {
    /**
     * Set from MoneyTransferConnection.getInstance in onCreate, after the host, port and
     * credentials have been assigned.
     */
    public static MoneyTransferConnection connection;
    public static i_2 amountResponse;
    /**
     * startOver replaces this with an empty TransferDetails, so a new login starts without the
     * previous transfer's values.
     */
    public static TransferDetails transferDetails = new TransferDetails();
    public static boolean transferPending;

    public Handler handler;
    public ArrayList countries = new ArrayList();
    public ConfirmationFragment confirmFragment = new ConfirmationFragment();
    public MoneyTransferFormFragment form = new MoneyTransferFormFragment();
    /**
     * showCountryList copies the current tag here before switching to the form. onBackPressed
     * reads currentFragmentTag.
     */
    public String previousFragmentTag;
    public String currentFragmentTag;
    public int countryPosition;
    public int transactionTypePosition;
    public int accountTypePosition;
    private MoneyTransferReceiver receiver;
    private BroadcastReceiver formReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_transfer_page_layout);
        handler = new Handler();
        InetSocketAddress server = BankList.getInstance(this).server;
        // With no provisioned server, the connection keeps whatever host and port its static
        // fields already hold.
        if (server != null) {
            MoneyTransferConnection.host = server.getHostString();
            MoneyTransferConnection.port = server.getPort();
        }
        SharedPreferences preferences = getSharedPreferences("MobileDialer", 0);
        // If no credentials are stored, the connection gets empty strings.
        MoneyTransferConnection.userName = preferences.getString("username", "");
        MoneyTransferConnection.password = preferences.getString("password", "");
        connection = MoneyTransferConnection.getInstance(this);
        receiver = new MoneyTransferReceiver(this, 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction("login_success_action");
        filter.addAction("counrty_list_action");
        filter.addAction("amount_action");
        filter.addAction("money_transfer_action");
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        formReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onServerReply(intent.getAction());
            }
        };
        IntentFilter formFilter = new IntentFilter();
        formFilter.addAction("login_success_action");
        formFilter.addAction("counrty_list_action");
        formFilter.addAction("bank_list_action");
        formFilter.addAction("login_failed_action");
        formFilter.addAction("retry_amount_request_action");
        formFilter.addAction("check_status_action");
        registerReceiver(formReceiver, formFilter, Context.RECEIVER_NOT_EXPORTED);
        // This starts only after both receivers are registered, so a reply broadcast that arrives
        // quickly is not lost.
        new MoneyTransferTask(this, 2).execute(new Void[0]);
    }

    // The replies MoneyTransferReceiver does not handle.
    void onServerReply(String action) {
        if (action.equals("login_success_action")) {
            showCountryList();
        } else if (action.equals("counrty_list_action")) {
            // A fresh screen's login takes the country-list path: check the open transfers as login_success does.
            String[] transactionIds = NotificationDatabase.getInstance(this).getTransactionIds();
            // An empty list of open transactions starts no status task.
            if (transactionIds.length > 0) {
                checkMobileMoneyStatus(transactionIds);
            }
        } else if (action.equals("bank_list_action")) {
            // The progress dialog is dismissed before the form shows the banks the connection
            // collected.
            MoneyTransferConnection.progressDialog.dismiss();
            form.showBankList(connection.bankList);
        } else if (action.equals("login_failed_action")) {
            showMessage(this, getString(R.string.login_failed), false);
        } else if (action.equals("retry_amount_request_action")) {
            // Clears the form's loginRequested flag, then sends the amount request again through a
            // new TransferTask in mode 2, bound to the form.
            MoneyTransferFormFragment.loginRequested = false;
            new TransferTask(form, 2).execute(new Void[0]);
        } else {
            // Only check_status_action reaches this branch. Each response's transaction ID and
            // status ID are parsed as integers and written to the notification database. A
            // non-numeric value throws NumberFormatException and ends the loop.
            MoneyTransferConnection.progressDialog.dismiss();
            for (Object item : connection.statusResponses) {
                TransactionResponse response = (TransactionResponse) item;
                NotificationDatabase.getInstance(this).updateTransactionStatus(Integer.parseInt(response.transactionId), Integer.parseInt(response.statusId));
            }
        }
    }

    /**
     * The dialog cannot be dismissed except through its yes button. The reload flag goes to the
     * MoneyTransferDialogListener behind that button.
     */
    public static void showMessage(MoneyTransferActivity activity, String message, boolean reload) {
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.yes, new MoneyTransferDialogListener(activity, reload, 0)).show();
    }

    public void checkMobileMoneyStatus(String[] transactionIds) {
        new CheckMobileMoneyStatusTask(this, transactionIds).execute(new Void[0]);
    }

    public void showCountryList() {
        // The form is put into the container only when it is not already added. A repeated call
        // only refreshes its countries. commitInternal(false) behaves like a plain commit.
        if (!form.isAdded()) {
            previousFragmentTag = currentFragmentTag;
            currentFragmentTag = "MoneyTransferFormFragment";
            BackStackRecord transaction = new BackStackRecord(getSupportFragmentManager());
            transaction.replace(R.id.mobile_money_page_container, form, currentFragmentTag);
            transaction.commitInternal(false);
        }
        form.showCountries(countries);
    }

    // Logs in again: the login reply brings the countries and the status check of open transactions.
    public void startOver() {
        // The country list is emptied before the mode 0 task logs in again, so the list the reply
        // fills starts empty.
        AppState.loggedIn = true;
        transferDetails = new TransferDetails();
        countries.clear();
        new MoneyTransferTask(this, 0).execute(new Void[0]);
    }

    @Override
    public void onBackPressed() {
        // Back on the confirmation fragment returns to the form instead of closing the screen. Any
        // other tag closes the screen normally.
        if ("MoneyTransferConfirmFragment".equals(currentFragmentTag)) {
            showCountryList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        unregisterReceiver(formReceiver);
        // The connection is closed only if it is still connected. The instance is cleared either
        // way.
        if (connection.isConnected()) {
            connection.close();
        }
        // The next screen connects afresh: the closed connection's reader then ends on its own instance alone.
        MoneyTransferConnection.instance = null;
        super.onDestroy();
    }
}
