package app.moneytransfer;

import android.app.Dialog;

import app.topup.TopUpClient;

import java.net.Socket;

import kotlin.reflect.w_2;
import logging.AppLog;

/**
 * One thread class with two read loops, chosen by kind. Kind 0 reads the b_2 socket, and any other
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
                androidx.profileinstaller.b_2 dialerConnection = (androidx.profileinstaller.b_2) target;
                // The loop runs while the flag is set and the connection is up. The first
                // exception clears the flag and ends the thread.
                while (dialerConnection.a && dialerConnection.d()) {
                    try {
                        AppLog.logger.d("waiting", new Object[0]);
                        // Replies that arrive together are handed to f one by one: each carries its
                        // length in bytes 2 and 3. A read of less than a header (the end of the
                        // stream) hands f the whole 8192-byte array.
                        byte[] reply = new byte[8192];
                        int count = ((Socket) androidx.profileinstaller.b_2.i.b).getInputStream().read(reply, 0, 8192);
                        AppLog.logger.d("Returnig :  %s", new Object[]{new String(reply)});
                        for (int at = 0, length; at + 4 <= count && (length = w_2.y(reply, at + 2)) > 0; at += length) {
                            dialerConnection.f(java.util.Arrays.copyOfRange(reply, at, at + length));
                        }
                        if (count < 4) {
                            dialerConnection.f(reply);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dialerConnection.a = false;
                        dialerConnection.a();
                        // The shared progress dialog is closed on failure so the screen is not
                        // left waiting.
                        Dialog progressDialog = androidx.profileinstaller.b_2.n;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            androidx.profileinstaller.b_2.n.dismiss();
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
                        // w_2.t is called before disconnect only while the socket still reports
                        // connected.
                        if (topUpClient.isConnected()) {
                            w_2.t(topUpClient.socket, TopUpClient.userName, w_2.k(topUpClient.loginPassword + TopUpClient.userName + TopUpClient.secretKey));
                        }
                        topUpClient.disconnect();
                        break;
                    }
                }
                break;
        }
    }
}
