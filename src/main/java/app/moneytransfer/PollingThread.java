package app.moneytransfer;

import android.app.Dialog;

import app.topup.TopUpClient;

import java.io.DataInputStream;
import java.util.Arrays;

import kotlin.reflect.ProtocolUtil;
import logging.AppLog;

/**
 * One thread class with two read loops, chosen by kind. Kind 0 reads the money transfer socket, and any other
 * kind polls TopUpClient.
 */
public final class PollingThread extends Thread {

    public final int kind;
    public final Object target;

    public PollingThread(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                androidx.profileinstaller.MoneyTransferConnection dialerConnection = (androidx.profileinstaller.MoneyTransferConnection) target;
                // The loop runs while the flag is set and the connection is up. The first
                // exception clears the flag and ends the thread.
                while (dialerConnection.polling && dialerConnection.isConnected()) {
                    try {
                        AppLog.logger.d("waiting", new Object[0]);
                        // Each reply is read whole and handed to f alone: the 4-byte header, then
                        // the rest of the length that bytes 2 and 3 carry, however the stream splits
                        // or joins them. The end of the stream throws an EOFException into the catch.
                        DataInputStream in = new DataInputStream(androidx.profileinstaller.MoneyTransferConnection.instance.socket.getInputStream());
                        byte[] reply = new byte[4];
                        in.readFully(reply);
                        reply = Arrays.copyOf(reply, Math.max(4, ProtocolUtil.readShort(reply, 2)));
                        in.readFully(reply, 4, reply.length - 4);
                        AppLog.logger.d("Returnig :  %s", new Object[]{new String(reply)});
                        dialerConnection.handlePacket(reply);
                    } catch (Exception e) {
                        e.printStackTrace();
                        dialerConnection.polling = false;
                        dialerConnection.close();
                        // The shared progress dialog is closed on failure so the screen is not
                        // left waiting.
                        Dialog progressDialog = androidx.profileinstaller.MoneyTransferConnection.progressDialog;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            androidx.profileinstaller.MoneyTransferConnection.progressDialog.dismiss();
                        }
                        break;
                    }
                }
                break;
            default:
                TopUpClient topUpClient = (TopUpClient) target;
                while (topUpClient.running && topUpClient.isConnected()) {

                    try {
                        AppLog.logger.d("waiting", new Object[0]);

                        topUpClient.handleMessage(TopUpClient.instance.readPacket());
                    } catch (Exception e) {
                        e.printStackTrace();
                        topUpClient.running = false;
                        // ProtocolUtil.sendTopUpLogout is called before disconnect only while the socket still reports
                        // connected.
                        if (topUpClient.isConnected()) {
                            ProtocolUtil.sendTopUpLogout(topUpClient.socket, TopUpClient.userName, ProtocolUtil.md5(topUpClient.loginPassword + TopUpClient.userName + TopUpClient.secretKey));
                        }
                        topUpClient.disconnect();
                        break;
                    }
                }
                break;
        }
    }
}
