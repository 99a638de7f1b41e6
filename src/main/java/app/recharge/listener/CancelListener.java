/*
 * Progress-dialog cancel handler: when the dialog is cancelled it calls cancel(true) on target,
 * which must be an AsyncTask, so that task's running thread may be interrupted.
 */
package app.recharge.listener;

import android.content.DialogInterface;
import android.os.AsyncTask;

/** Cancels the task whose progress dialog was cancelled. */
public class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public CancelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((AsyncTask) target).cancel(true);
    }
}
