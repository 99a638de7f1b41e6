package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Timeout manager of dismissible views: a timeout is paused while the view is dragged and restored
 * when the drag ends.
 */
public final class i_2 {

    private static i_2 manager;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Set<Runnable> paused = new HashSet<>();

    public static synchronized i_2 z() {
        if (manager == null) {
            manager = new i_2();
        }
        return manager;
    }

    /** Pauses the timeout. */
    public void J(Runnable callback) {
        handler.removeCallbacks(callback);
        paused.add(callback);
    }

    /** Restores a paused timeout. */
    public void L(Runnable callback) {
        if (paused.remove(callback)) {
            handler.postDelayed(callback, 2750);
        }
    }
}
