/*
 * Passes a result code and payload to the connection's activity as a ConnectionListener. The
 * activity is read from owner when run executes, so the result goes to whichever one getInstance
 * set last.
 */
package androidx.profileinstaller;

import java.io.Serializable;

public final class ResultDelivery implements Runnable {

    public final MoneyTransferConnection owner;
    public final int code;
    public final Serializable payload;

    public ResultDelivery(MoneyTransferConnection owner, int code, Serializable payload) {
        this.owner = owner;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void run() {
        ConnectionListener listener = (ConnectionListener) owner.activity;
        listener.onResult(code, payload);
    }
}
