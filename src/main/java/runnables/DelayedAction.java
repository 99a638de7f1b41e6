package runnables;

import android.content.Context;
import android.widget.Toast;

import app.notification.WorkerTask;
import app.topup.ConfirmTopUpClickListener;
import app.topup.OperatorListTask;
import app.topup.TopUpSubmitListener;

import com.sndana.k23432.R;

/** Runnables posted on the UI thread; kinds 6, 7 and 8: the top-up server could not be reached. */
public class DelayedAction implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7:
                OperatorListTask task = (OperatorListTask) target;
                Toast.makeText(task.parent.activity, R.string.not_connected_to_server, Toast.LENGTH_SHORT).show();
                break;
            default:
                // 6 and 8: the confirm or submit step of WorkerTask could not reach the server.
                Object listener = ((WorkerTask) target).target;
                Context context = listener instanceof TopUpSubmitListener ? ((TopUpSubmitListener) listener).activity : ((ConfirmTopUpClickListener) listener).activity;
                Toast.makeText(context, R.string.not_connected_to_server, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
