package androidx.activity;

import android.widget.Toast;

import app.notification.WorkerTask;

import com.sndana.k23432.R;

/** Runnables posted by WorkerTask; kind 19: the top-up server could not be reached. */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public CallbackRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        WorkerTask task = (WorkerTask) target;
        Toast.makeText((android.content.Context) task.target, R.string.not_connected_to_server, Toast.LENGTH_SHORT).show();
    }
}
