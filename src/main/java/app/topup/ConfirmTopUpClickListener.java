/*
 * Handles the confirm button by starting a WorkerTask with the value 3 and this listener, which
 * gives the task the confirm activity.
 */
package app.topup;

import android.view.View;

import app.notification.WorkerTask;

import com.elvalio.itelmobiledialer.topup.ConfirmTopUpActivity;

public final class ConfirmTopUpClickListener implements View.OnClickListener {
    public final ConfirmTopUpActivity activity;

    public ConfirmTopUpClickListener(ConfirmTopUpActivity activity) {
        this.activity = activity;

    }

    @Override
    public void onClick(View v) {
        new WorkerTask(3, this).execute(new String[]{""});
    }
}
