/*
 * Sends the operator-list request for one country in the background and connects the shared client
 * first when needed. onPreExecute replaces the shared progress dialog. doInBackground builds a
 * type 267 packet holding the user name, a hash of the country list's password with userName and
 * secretKey, and the chosen country's id, then writes it to the client socket. It does not read a
 * reply. On failure it dismisses the dialog and posts a DelayedAction to the activity's handler.
 */
package app.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.widget.TlvPacket;

import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.sndana.k23432.R;

import java.net.Socket;
import java.util.ArrayList;

import kotlin.reflect.ProtocolUtil;

import logging.AppLog;

import runnables.DelayedAction;

public final class OperatorListTask extends AsyncTask {
    public final SpinnerSelectionListener parent;
    public final int countryIndex;

    public OperatorListTask(SpinnerSelectionListener parent, int countryIndex) {
        this.parent = parent;
        this.countryIndex = countryIndex;
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        MobileTopUpActivity activity = parent.activity;
        if(!activity.client.isConnected()) {
            activity.client.connect();
        }

        if(activity.client.isConnected()) {
            Socket socket = activity.client.socket;
            // countryIndex is the spinner position, so the spinner must list countries in the same
            // order as countryList.countries.
            String hashInput = (String) activity.client.countryList.password + TopUpClient.userName + TopUpClient.secretKey;
            int countryId = ((TopUpItem) ((ArrayList) activity.client.countryList.countries).get(countryIndex)).id;
            String userName = TopUpClient.userName;
            Object[] args = new Object[0];
            AppLog.logger.info("sendTopupOperatorListRequest ", args);
            TlvPacket packet = new TlvPacket(267);
            packet.reset();
            packet.putString(769, userName);
            packet.putString(770, ProtocolUtil.md5(hashInput));
            packet.putInt(799, countryId);
            try {
                // withLength frames the packet bytes with their length so the whole packet goes
                // out in a single write.
                socket.getOutputStream().write(TlvPacket.withLength(packet.bytes));
            } catch (Exception e) {
                e.printStackTrace();
                Object[] args2 = new Object[0];
                AppLog.logger.error("while writing socket closed!!", args2);
                TopUpClient.progressDialog.dismiss();
                activity.handler.post(new DelayedAction(7, this));
            }
        } else {
            // Reached when connect could not open the socket; it is handled the same way as a
            // failed write.
            TopUpClient.progressDialog.dismiss();
            activity.handler.post(new DelayedAction(7, this));
        }
        return null;
    }

    @Override
    public final void onPreExecute() {
        // The old dialog is dismissed before the static reference is replaced, so it is not left
        // on screen; AsyncTask runs onPreExecute on the UI thread before doInBackground.
        TopUpClient.progressDialog.dismiss();
        Context context = parent.activity;
        TopUpClient.progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait));
        TopUpClient.progressDialog.setCancelable(true);
    }
}
