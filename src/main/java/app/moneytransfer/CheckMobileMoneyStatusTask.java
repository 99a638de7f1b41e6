/*
 * Asks the money transfer server for the status of a list of transactions. onPreExecute makes sure
 * a cancelable progress dialog is up in the shared static field. doInBackground then connects if
 * needed and, when connected with at least one id, writes one request packet on the shared
 * connection's socket. The reply is not read here. When the connection cannot be made, it
 * dismisses the dialog and posts a TransferErrorRunnable with code 18 to the activity's handler.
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

public final class CheckMobileMoneyStatusTask extends AsyncTask {

    public final MoneyTransferActivity activity;
    /**
     * Each id is sent as its own field in the request. An empty array sends nothing and only
     * closes the dialog.
     */
    public final String[] recipients;

    public CheckMobileMoneyStatusTask(MoneyTransferActivity activity, String[] recipients) {
        super();
        this.activity = activity;
        this.recipients = recipients;
    }

    @Override
    public final void onPreExecute() {
        // A dialog that is already showing is reused. Otherwise it is replaced with a new one.
        // MoneyTransferConnection.progressDialog must be non-null here.
        if (!MoneyTransferConnection.progressDialog.isShowing()) {
            MoneyTransferConnection.progressDialog.dismiss();
            MoneyTransferActivity mainActivity = activity;
            MoneyTransferConnection.progressDialog = ProgressDialog.show(mainActivity, mainActivity.getString(R.string.getting_data), mainActivity.getString(R.string.please_wait));
        }
        MoneyTransferConnection.progressDialog.setCancelable(true);
    }

    @Override
    public final Object doInBackground(Object[] data) {
        // connect() is tried once. The second isConnected() check decides between sending the
        // request and reporting the failure.
        if (!MoneyTransferActivity.connection.isConnected()) {
            MoneyTransferActivity.connection.connect();

        }

        if (MoneyTransferActivity.connection.isConnected()) {
            if (recipients.length > 0) {
                Socket socket = MoneyTransferActivity.connection.socket;
                String[] credentials = new String[3];
                String dialerId = MoneyTransferConnection.userName;
                String dialerPin = MoneyTransferConnection.password;
                AppLog.logger.info("sendCheckMobileMoneyStatusRequest:", new Object[0]);
                // ProtocolUtil.nonce fills both the account field and the first credential slot.
                // The hash written with tag 770 therefore covers the nonce, the user name and the
                // password, in that order.
                String accountId = credentials[0] = ProtocolUtil.nonce;
                credentials[1] = dialerId;
                credentials[2] = dialerPin;

                ByteArray packet = new ByteArray(1500);
                packet.appendByte(1);
                packet.appendByte(14);
                packet.append(0).append(0);
                MoneyTransferFields.appendField(dialerId, packet, 769);
                MoneyTransferFields.appendField(MoneyTransferFields.credentialHash(credentials), packet, 770);
                MoneyTransferFields.appendField(accountId, packet, 1153);
                // Each recipient id adds a field with the same tag 1165, in array order.
                for (String recipient : recipients) {
                    MoneyTransferFields.appendField(recipient, packet, 1165);
                }

                // Write the packet length into the header
                int length = packet.length;
                // The length is measured after every field is appended, so it counts the header
                // too, and it is written high byte first. For a 300-byte packet, byte 2 gets 1 and
                // byte 3 gets 44.
                packet.arr[2] = (byte) ((length >> 8) & 0xFF);
                packet.arr[3] = (byte) (length & 0xFF);
                ProtocolUtil.write(socket, packet.getBytes());
            } else {
                // There are no ids to ask about, so the dialog opened in onPreExecute is closed
                // here.
                MoneyTransferConnection.progressDialog.dismiss();
            }

        } else {
            MoneyTransferConnection.progressDialog.dismiss();
            activity.handler.post(new TransferErrorRunnable(18, this));

        }
        return null;
    }

}
