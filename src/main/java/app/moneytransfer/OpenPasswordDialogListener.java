/*
 * When the shared connection is up, opens the confirmation fragment's password dialog with empty
 * input, no error text and the normal field background. Otherwise it shows a not-connected alert
 * through ConfirmationFragment.showAlert.
 */
package app.moneytransfer;

import android.view.View;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.sndana.k23432.R;

public final class OpenPasswordDialogListener implements View.OnClickListener {

    public final ConfirmationFragment fragment;

    public OpenPasswordDialogListener(ConfirmationFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (MoneyTransferActivity.connection.isConnected()) {
            fragment.passwordDialog.show();
            // These are reset on each open, so text and error state from an earlier attempt do not
            // carry over.
            fragment.passwordInput.setText("");
            fragment.errorMessage.setText("");
            fragment.passwordInput.setBackgroundResource(R.drawable.edit_text_background);
        } else {
            ConfirmationFragment confirmationFragment = fragment;
            ConfirmationFragment.showAlert(confirmationFragment, confirmationFragment.getString(R.string.not_connected_to_server), true);
        }
    }
}
