/*
 * Handles the OK button of the confirmation page's password dialog. It checks the server
 * connection, then compares the typed password with the one saved in the "MobileDialer"
 * preferences, and only on a match starts the transfer through WorkerTask. A wrong password keeps
 * the dialog open with an error, and a lost connection closes it and reports through
 * ConfirmationFragment.showAlert.
 */
package app.moneytransfer;

import android.app.ProgressDialog;
import android.view.View;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.sndana.k23432.R;

import app.notification.WorkerTask;

public final class PasswordConfirmClick implements View.OnClickListener {
    public final ConfirmationFragment fragment;

    public PasswordConfirmClick(ConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (MoneyTransferActivity.connection.isConnected()) {
            // An exact, case-sensitive comparison with the saved preference value.
            if (this.fragment.passwordInput.getText().toString().equals(this.fragment.requireActivity().getSharedPreferences("MobileDialer", 0).getString("password", ""))) {
                this.fragment.passwordDialog.dismiss();
                String message = this.fragment.getString(R.string.your_transaction_is_processing);
                // An indeterminate progress dialog, stored in the fragment's static field so it
                // stays reachable after this click returns.
                ConfirmationFragment.progressDialog = ProgressDialog.show(this.fragment.requireActivity(), "", "", true);
                ConfirmationFragment.progressDialog.setMessage(message);
                MoneyTransferActivity.transferPending = true;
                // Runs on the fragment's handler 60,000 ms (60 seconds) after the request starts.
                this.fragment.handler.postDelayed(new androidx.activity.TransferErrorRunnable(22, this), 60000);
                new WorkerTask(1, this.fragment).execute(new Void[0]);
                return;
            }
            // The dialog stays up so the user can try again, and the input switches to the error
            // background.
            this.fragment.errorMessage.setText(R.string.password_is_not_correct);
            this.fragment.passwordInput.setBackgroundResource(R.drawable.edit_text_background_error);
            return;
        }
        this.fragment.passwordDialog.dismiss();
        ConfirmationFragment.showAlert(this.fragment, this.fragment.getString(R.string.not_connected_to_server), true);
    }
}
