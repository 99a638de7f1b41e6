package androidx.fragment.app;

/** Charges reply (1159): b status, c message, d_2 total cost, e sms cost. */
public class i_2 {
    public final int a;
    public Object b;
    public Object c;
    public Object d_2;
    public Object e;

    public i_2(int kind) {
        this.a = kind;
        this.b = "";
        this.c = "";
        this.d_2 = "";
        this.e = "";
    }
}
