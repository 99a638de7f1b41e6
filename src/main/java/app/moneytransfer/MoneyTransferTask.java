/*
 * Runs the socket requests of the money transfer login flow off the UI thread, chosen by kind.
 * Each kind first calls connect() on the shared connection if it is down, then checks again. When
 * connected it sends its request. Otherwise it dismisses the shared progress dialog and posts a
 * TransferErrorRunnable with code 19, 20 or 21, depending on kind. Replies are not read here. Only
 * kind 0 opens a dialog of its own, so the failure paths of the other kinds need
 * MoneyTransferConnection.progressDialog to be already set.
 */
package app.moneytransfer;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.activity.TransferErrorRunnable;
import androidx.profileinstaller.MoneyTransferConnection;

import com.bumptech.glide.MoneyTransferFields;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.sndana.k23432.R;

import java.net.Socket;

import kotlin.reflect.ProtocolUtil;
import logging.AppLog;

/**
 * Kind 0 logs in with userName and password, and kind 1 requests the country list. Any other kind checks
 * the connection and then starts a kind-0 task.
 */
public final class MoneyTransferTask extends AsyncTask {

    public final MoneyTransferActivity activity;

    public final int kind;

    public MoneyTransferTask(MoneyTransferActivity mainActivity, int kind) {
        super();
        this.kind = kind;
        this.activity = mainActivity;
    }

    /**
     * Runs on the UI thread before a login. It puts a cancelable dialog into the shared static
     * field, which the failure paths and other classes later dismiss.
     */
    void onPreExecute0() {
        super.onPreExecute();

        // A showing dialog is dismissed before a new one is stored, so progressDialog holds only one dialog
        // at a time.
        if (MoneyTransferConnection.progressDialog != null && MoneyTransferConnection.progressDialog.isShowing()) {
            MoneyTransferConnection.progressDialog.dismiss();
        }
        MoneyTransferActivity mainActivity = activity;
        MoneyTransferConnection.progressDialog = ProgressDialog.show(mainActivity, mainActivity.getString(R.string.getting_data), mainActivity.getString(R.string.please_wait));
        MoneyTransferConnection.progressDialog.setCancelable(true);
    }

    /**
     * The other kinds show no dialog of their own.
     */
    void onPreExecute1() {
        super.onPreExecute();
    }

    @Override
    public void onPreExecute() {
        switch (kind) {
            case 0:
                onPreExecute0();
                break;
            default:
                onPreExecute1();
                break;
        }
    }

    @Override
    public final Object doInBackground(Object[] data) {
        switch (kind) {
            case 0: {
                if (!MoneyTransferActivity.connection.isConnected()) {
                    MoneyTransferActivity.connection.connect();
                }

                if (MoneyTransferActivity.connection.isConnected()) {

                    Socket socket = MoneyTransferActivity.connection.socket;
                    String number = MoneyTransferConnection.userName;
                    String pin = MoneyTransferConnection.password;
                    // The credentials come from static fields of MoneyTransferConnection, so they
                    // must be set before this task runs.
                    ProtocolUtil.sendLogin(socket, number, pin);

                } else {
                    MoneyTransferConnection.progressDialog.dismiss();
                    activity.handler.post(new TransferErrorRunnable(19, this));
                }
                break;
            }
            case 1: {
                if (!MoneyTransferActivity.connection.isConnected()) {
                    MoneyTransferActivity.connection.connect();
                }

                if (MoneyTransferActivity.connection.isConnected()) {

                    Socket socket1 = MoneyTransferActivity.connection.socket;
                    String number = MoneyTransferConnection.userName;
                    Object[] logArgs = new Object[0];
                    AppLog.logger.info("sendCountryListRequest:", logArgs);

                    // Header bytes 1 and 10 open the packet. The following zero placeholders stand
                    // in the header positions that are later overwritten with the total length.
                    ByteArray packet = new ByteArray();
                    packet.appendByte(1);
                    packet.appendByte(10);
                    packet.append(0).append(0);
                    MoneyTransferFields.appendField(number, packet, 769);

                    // Write the packet length into the header
                    int length = packet.length;
                    // The length includes the header. For example, a 60-byte packet gets 0 in byte
                    // 2 and 60 in byte 3.
                    packet.arr[2] = (byte) ((length >> 8) & 0xFF);
                    packet.arr[3] = (byte) ((length) & 0xFF);

                    byte[] bytes = packet.getBytes();
                    ProtocolUtil.write(socket1, bytes);
                } else {
                    MoneyTransferConnection.progressDialog.dismiss();
                    activity.handler.post(new TransferErrorRunnable(20, this));
                }
                break;
            }
            default: {
                if (!MoneyTransferActivity.connection.isConnected()) {
                    MoneyTransferActivity.connection.connect();
                }

                if (MoneyTransferActivity.connection.isConnected()) {
                    Object[] logArgs = new Object[0];
                    AppLog.logger.info("sendDialerLoginRequest", logArgs);

                    // Login is sent by a new kind-0 task, not by this one, started on the UI thread.
                    final MoneyTransferTask loginTask = new MoneyTransferTask(activity, 0);
                    // AsyncTask.execute must be called on the main thread, so the new task is
                    // started through runOnUiThread from this background thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            loginTask.execute(new Void[0]);
                        }
                    });
                } else {
                    MoneyTransferConnection.progressDialog.dismiss();
                    activity.handler.post(new TransferErrorRunnable(21, this));
                }

                break;
            }
        }
        return null;
    }

}
