/*
 * Reacts to broadcasts for the money transfer screen. With kind 0 it dispatches on the action
 * string. After login it queries the statuses of stored transactions, on a country list it
 * refreshes and shows the list, and on an amount reply it moves to confirmation or shows an error.
 * On a transfer reply it records the transaction in the local database and clears the shared
 * request state. The data comes from static fields of MoneyTransferActivity and its connection,
 * which must be filled before the broadcast arrives. Any other kind only finishes the activity
 * when the intent carries an exit extra.
 */
package app.moneytransfer;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;
import androidx.profileinstaller.MoneyTransferConnection;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.sndana.k23432.R;

import database.NotificationDatabase;
import logging.AppLog;

import java.util.ArrayList;

public final class MoneyTransferReceiver extends BroadcastReceiver {

    public final MoneyTransferActivity activity;

    public MoneyTransferReceiver(MoneyTransferActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * 0 selects the action dispatcher, and any other value selects the exit watcher.
     */
    public final int kind;

    @Override
    public final void onReceive(final Context context, Intent intent) {

        switch (kind) {
            case 0: {
                String input = intent.getAction();
                Object[] objArr = new Object[1];

                objArr[0] = input;
                AppLog.logger.d("Activity BroadcastReceived for action  :  %s", objArr);

                // Actions are matched in this order. An action that matches none of them is only
                // logged.
                if (intent.getAction().equals("login_success_action")) {

                    NotificationDatabase db = NotificationDatabase.getInstance(activity);
                    String[] array = db.getTransactionIds();

                    // With no stored ids there is nothing to query, so the login progress dialog
                    // is closed here instead.
                    if (array.length > 0) {
                        activity.checkMobileMoneyStatus(array);
                    } else {
                        MoneyTransferConnection.progressDialog.dismiss();
                    }

                    // Countries already held by the connection are appended to the activity's
                    // list, not swapped in, so activity.countries must be non-null at this point.
                    ArrayList countries = MoneyTransferActivity.connection.countries;
                    if (countries != null) {
                        activity.countries.addAll(countries);
                    }
                } else if (intent.getAction().equals("counrty_list_action")) {

                    MoneyTransferConnection.progressDialog.dismiss();
                    // An existing list is refilled in place. Otherwise the activity takes the very
                    // list object held in connection.countries.
                    if (activity.countries != null) {
                        activity.countries.clear();
                        activity.countries.addAll(MoneyTransferActivity.connection.countries);
                    } else
                        activity.countries = MoneyTransferActivity.connection.countries;
                    activity.showCountryList();
                } else if (intent.getAction().equals("amount_action")) {

                    MoneyTransferConnection.progressDialog.dismiss();
                    MoneyTransferFormFragment.loginRequested = false;
                    // The connection's charges object becomes the shared amountResponse. Its b
                    // string is compared with the codes below, and its c string is shown as a
                    // message when non-empty.
                    MoneyTransferActivity.amountResponse = MoneyTransferActivity.connection.charges;

                    // Code "0" means success. The confirm fragment is shown only when
                    // confirmFragment.isAdded() is false. The previous tag must be saved before the
                    // current tag is overwritten.
                    if ("0".equals((String) MoneyTransferActivity.amountResponse.b)) {

                        Object[] objArr2 = new Object[1];

                        objArr2[0] = activity.confirmFragment.isAdded();

                        AppLog.logger.info("switchToMoneyTransferConfirmFragment:  %s", objArr2);

                        try {
                            if (!activity.confirmFragment.isAdded()) {
                                activity.previousFragmentTag = activity.currentFragmentTag;
                                activity.currentFragmentTag = "MoneyTransferConfirmFragment";
                                FragmentManager fragmentManager = activity.getSupportFragmentManager();

                                BackStackRecord transaction = new BackStackRecord(fragmentManager);
                                transaction.replace(R.id.mobile_money_page_container, activity.confirmFragment, "MoneyTransferConfirmFragment");

                                // commitInternal(false) commits without allowing state loss. A
                                // commit after the activity saved its state throws, and the catch
                                // below handles it.
                                transaction.commitInternal(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The amount page stays: its tag is current again and the user is told.
                            activity.currentFragmentTag = activity.previousFragmentTag;
                            MoneyTransferActivity.showMessage(activity, activity.getString(R.string.unknown_error), false);
                        }
                    } else if (((String) MoneyTransferActivity.amountResponse.c).length() > 0) {
                        MoneyTransferActivity.showMessage(activity, (String) MoneyTransferActivity.amountResponse.c, false);
                    } else {
                        String message;
                        // Known codes map to local texts. Any code not listed, including the empty
                        // string, shows unknown_error.
                        switch ((String) MoneyTransferActivity.amountResponse.b) {
                            case "-8":
                                message = activity.getString(R.string.amount_is_too_low);
                                break;
                            case "-9":
                                message = activity.getString(R.string.amount_is_too_high);
                                break;
                            case "-10":
                                message = activity.getString(R.string.invalid_amount);
                                break;
                            case "-2":
                                message = activity.getString(R.string.low_balance);
                                break;
                            case "-4":
                                message = activity.getString(R.string.agent_low_balance);
                                break;
                            case "-5":
                                message = activity.getString(R.string.agent_rate_not_found);
                                break;
                            default:
                                message = activity.getString(R.string.unknown_error);
                                break;
                        }

                        MoneyTransferActivity.showMessage(activity, message, false);
                    }


                } else if (intent.getAction().equals("money_transfer_action")) {

                    MoneyTransferConnection.progressDialog.dismiss();
                    TransactionResponse transferResult = MoneyTransferActivity.connection.transferResult;

                    // Both the reply and the pending request are needed. Otherwise only
                    // connection.close() runs.
                    if (transferResult != null && MoneyTransferActivity.transferDetails != null) {

                            // An empty transactionId skips the database work, but the logging,
                            // dialog handling and reset steps below still run.
                            if (!MoneyTransferActivity.connection.transferResult.transactionId.equals("")) {

                                String bankName;
                                try {
                                    // Any failure reading the currency, such as a null bankList,
                                    // leaves an empty suffix, so an amount of "100" is stored as
                                    // "100 " with a trailing space.
                                    bankName = (String) MoneyTransferActivity.connection.bankList.currency;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    bankName = "";
                                }

                                // transactionId and statusId must be decimal integer strings.
                                // Anything else throws NumberFormatException, which nothing in
                                // this method catches.
                                int refNumber = Integer.parseInt(MoneyTransferActivity.connection.transferResult.transactionId.concat(""));
                                String number = (String) MoneyTransferActivity.transferDetails.d;
                                String amount = (String) MoneyTransferActivity.transferDetails.e + " " + bankName;
                                int status = Integer.parseInt(MoneyTransferActivity.connection.transferResult.statusId);
                                long time = System.currentTimeMillis();

                                // A non-empty d in transferDetails inserts a new log row stamped
                                // with the current time. An empty d instead updates the status of
                                // the row that already has this transaction id.
                                if(!((String) MoneyTransferActivity.transferDetails.d).equals("")) {

                                    NotificationDatabase db = NotificationDatabase.getInstance(activity);
                                    try {
                                        ContentValues values = new ContentValues();
                                        values.put("transactionid", Integer.valueOf(refNumber));
                                        values.put("number", number);
                                        values.put("amount", amount);
                                        values.put("date", Long.valueOf(time));
                                        values.put("status", Integer.valueOf(status));
                                        // notifyChange on logUri lets observers of the log refresh
                                        // after the insert. A failed insert is only printed, and
                                        // the flow continues.
                                        db.helper.getWritableDatabase().insert("mobilemoneylog", null, values);
                                        db.context.getContentResolver().notifyChange(NotificationDatabase.logUri, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    NotificationDatabase db = NotificationDatabase.getInstance(activity);
                                    db.updateTransactionStatus(Integer.parseInt(MoneyTransferActivity.connection.transferResult.transactionId), Integer.parseInt(MoneyTransferActivity.connection.transferResult.statusId));
                                }

                            }

                            String message = MoneyTransferActivity.connection.transferResult.transactionId + " : " + MoneyTransferActivity.connection.transferResult.statusId;
                            Object[] logArgs = new Object[0];
                            AppLog.logger.d(message, logArgs);

                            // Status 2 leaves the confirmation dialog open. Any other status
                            // closes it, clears transferPending, calls connection.close() and shows
                            // the server message, but only if the dialog still exists.
                            if (Integer.parseInt(MoneyTransferActivity.connection.transferResult.statusId) != 2) {
                                if (ConfirmationFragment.progressDialog != null) {
                                    ConfirmationFragment.progressDialog.dismiss();
                                    ConfirmationFragment.progressDialog = null;
                                    MoneyTransferActivity.transferPending = false;
                                    MoneyTransferActivity.connection.close();
                                    MoneyTransferActivity.showMessage(activity, MoneyTransferActivity.connection.transferResult.statusMessage, true);
                                }
                            }
                            // Shared reply and request fields are blanked after every transfer
                            // reply that had both parts, status 2 included, so the next request
                            // starts from empty values.
                            MoneyTransferActivity.amountResponse.b = "";
                            MoneyTransferActivity.amountResponse.c = "";
                            MoneyTransferActivity.amountResponse.d_2 = "";
                            MoneyTransferActivity.connection.countries = null;
                            MoneyTransferActivity.connection.bankList = null;
                            MoneyTransferActivity.connection.charges = null;
                            MoneyTransferActivity.connection.transferResult = null;
                            MoneyTransferActivity.transferDetails.a = "";
                            MoneyTransferActivity.transferDetails.b = "";
                            MoneyTransferActivity.transferDetails.c = "";
                            MoneyTransferActivity.transferDetails.d = "";
                            MoneyTransferActivity.transferDetails.e = "";
                            MoneyTransferActivity.transferDetails.f = "";



                    } else {
                        // Without a reply or a pending request, only the connection is closed, and
                        // no shared fields are reset.
                        MoneyTransferActivity.connection.close();
                    }
                }


                break;
            }
            default: {
                BaseBundle extras = intent.getExtras();
                // getExtras() returns null for an intent without extras. Only the presence of the
                // exit key matters, not its value.
                if (extras != null && extras.containsKey("exit")) {
                    activity.finish();
                }
                break;
            }
        }

    }
}
