package androidx.profileinstaller;

import java.io.Serializable;

public final class a_2 implements Runnable {

    public final MoneyTransferConnection b;
    public final int c;
    public final Serializable d;

    public a_2(MoneyTransferConnection owner, int code, Serializable payload) {
        this.b = owner;
        this.c = code;
        this.d = payload;
    }

    @Override
    public final void run() {
        e_2 listener = (e_2) b.c;
        listener.d(c, d);
    }
}
