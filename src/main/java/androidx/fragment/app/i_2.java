package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Charges reply (1159): b status, c message, d_2 total cost, e sms cost. As the singleton
 * getInstance() it is also the timeout manager of dismissible views: a timeout is paused while the
 * view is dragged and restored when the drag ends.
 */
public class i_2 {
    public final int a;
    public Object b;
    public Object c;
    public Object d_2;
    public Object e;

    private static i_2 manager;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Set<Runnable> paused = new HashSet<>();

    public i_2(int kind) {
        this.a = kind;
        this.b = "";
        this.c = "";
        this.d_2 = "";
        this.e = "";
    }

    public static synchronized i_2 getInstance() {
        if (manager == null) {
            manager = new i_2(0);
        }
        return manager;
    }

    /** Pauses the timeout. */
    public void pauseTimeout(Runnable callback) {
        handler.removeCallbacks(callback);
        paused.add(callback);
    }

    /** Restores a paused timeout. */
    public void restoreTimeoutIfPaused(Runnable callback) {
        if (paused.remove(callback)) {
            handler.postDelayed(callback, 2750);
        }
    }
}
