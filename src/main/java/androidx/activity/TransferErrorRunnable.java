/*
 * Shows an error on the UI for a money-transfer task, choosing from kind both the type to cast
 * target to and the message to show. Kinds 18 to 21 show the not-connected message through
 * MoneyTransferActivity. Kind 22 ends a pending transfer with an unknown-error alert, and 23
 * alerts on a ConfirmationFragment. Every other kind is treated as a TransferTask and alerts on
 * its form. A target of the wrong type for its kind fails with ClassCastException.
 */
package androidx.activity;

import app.moneytransfer.CheckMobileMoneyStatusTask;
import app.moneytransfer.ConfirmationFragment;
import app.moneytransfer.MoneyTransferTask;
import app.moneytransfer.PasswordConfirmClick;
import app.moneytransfer.MoneyTransferFormFragment;
import app.moneytransfer.TransferTask;
import app.notification.WorkerTask;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.sndana.k23432.R;

/**
 * Runnables the money-transfer tasks post on the UI thread: 18-21 the server could not be reached,
 * 22 the transaction timed out, 23 and 24 the connection is gone.
 */
public final class TransferErrorRunnable implements Runnable {
    /**
     * Selects the branch in run, and must agree with the runtime type of target.
     */
    public final int kind;
    public final Object target;

    public TransferErrorRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 18: {
                // Kind 18 comes from a status-check task, whose activity shows the message.
                MoneyTransferActivity activity = ((CheckMobileMoneyStatusTask) target).activity;
                MoneyTransferActivity.showMessage(activity, activity.getString(R.string.not_connected_to_server), false);
                break;
            }
            // Kinds 19 to 21 all come from a MoneyTransferTask and share one message.
            case 19:
            case 20:
            case 21: {
                MoneyTransferActivity activity = ((MoneyTransferTask) target).activity;
                MoneyTransferActivity.showMessage(activity, activity.getString(R.string.not_connected_to_server), false);
                break;
            }
            case 22: {
                // Only while the fragment is still attached: a screen left since then has none.
                if (MoneyTransferActivity.transferPending && ConfirmationFragment.progressDialog != null
                        && ((PasswordConfirmClick) target).fragment.isAdded()) {
                    ConfirmationFragment fragment = ((PasswordConfirmClick) target).fragment;
                    // Clearing the static dialog and transferPending here means a second timeout
                    // for the same transfer finds the guard false and does nothing.
                    ConfirmationFragment.progressDialog.dismiss();
                    ConfirmationFragment.progressDialog = null;
                    MoneyTransferActivity.transferPending = false;
                    ConfirmationFragment.showAlert(fragment, fragment.getString(R.string.unknown_error), false);
                }
                break;
            }
            case 23: {
                // The WorkerTask's own target is the fragment; the last argument is true here,
                // unlike the other alert branches.
                ConfirmationFragment fragment = (ConfirmationFragment) ((WorkerTask) target).target;
                ConfirmationFragment.showAlert(fragment, fragment.getString(R.string.not_connected_to_server), true);
                break;
            }
            // Kind 24 and any unlisted kind land here.
            default: {
                MoneyTransferFormFragment form = ((TransferTask) target).form;
                MoneyTransferFormFragment.showAlert(form, form.getString(R.string.connection_closed_alert));
                break;
            }
        }
    }
}
