package androidx.profileinstaller;

import java.io.Serializable;

public final class ResultDelivery implements Runnable {

    public final MoneyTransferConnection b;
    public final int c;
    public final Serializable d;

    public ResultDelivery(MoneyTransferConnection owner, int code, Serializable payload) {
        this.b = owner;
        this.c = code;
        this.d = payload;
    }

    @Override
    public final void run() {
        ConnectionListener listener = (ConnectionListener) b.c;
        listener.d(c, d);
    }
}
