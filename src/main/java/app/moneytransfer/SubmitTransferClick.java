/*
 * Validates the transfer form on submit, then either reports the first problem or starts a
 * TransferTask. It copies the account number, amount and notification number from their inputs
 * into fields on MoneyTransferFormFragment, which TransferTask reads later, so they must be set
 * here before the task runs. The ints mobile_no_valid, amount_zero and inputs_ok act as 0/1 flags,
 * and amountStatus records the amount check as 1 for valid, 0 for zero or -1 for unparsable.
 */
package app.moneytransfer;

import android.view.View;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.sndana.k23432.R;

public final class SubmitTransferClick implements View.OnClickListener {
    public final MoneyTransferFormFragment form;

    public SubmitTransferClick(MoneyTransferFormFragment form) {
        this.form = form;
    }

    @Override
    public void onClick(View v) {
        int inputs_ok;
        // Counts as valid only when at least one transaction type is available; an empty account
        // number below also clears it.
        int mobile_no_valid = this.form.transactionTypes.size() == 0 ? 0 : 1;
        this.form.accountNumber = this.form.accountNumberInput.getText().toString();
        if (this.form.accountNumber.length() == 0) {
            mobile_no_valid = 0;
        }
        this.form.amount = this.form.amountInput.getText().toString();
        // An empty amount fails without touching amountStatus, so that field may keep an earlier
        // value; the error chain below tests emptiness first, so the old value is never reported.
        if (this.form.amount.length() != 0) {
            try {
                int amount_zero;
                // Float.parseFloat accepts forms such as "0", "0.00" and "-0", and all of them
                // count as zero; a negative value such as "-5" parses and is not treated as zero.
                if (Float.parseFloat(this.form.amount) == 0.0f) {
                    amount_zero = 1;
                } else {
                    amount_zero = 0;
                }
                if (mobile_no_valid == 0 || amount_zero != 0) {
                    inputs_ok = 0;
                } else {
                    inputs_ok = 1;
                }
                if (amount_zero != 0) {
                    this.form.amountStatus = 0;
                } else {
                    this.form.amountStatus = 1;
                }
            } catch (NumberFormatException e) {
                this.form.amountStatus = -1;
                inputs_ok = 0;
            }
        } else {
            inputs_ok = 0;
        }
        // Read before the outcome is known, so it is stored even when validation fails.
        this.form.notificationNumber = this.form.notificationNumberInput.getText().toString();
        // Only the first failing check is reported, in this order: no transaction types, empty
        // account number, empty amount, zero amount, unparsable amount. Each branch gives the
        // failing input the error background and the others the normal one, moves focus to the
        // failing input and shows its alert.
        if (inputs_ok == 0) {
            if (this.form.transactionTypes.size() == 0) {
                this.form.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background_error);
                this.form.transactionTypeSpinner.requestFocus();
                this.form.accountNumberContainer.setBackgroundResource(R.drawable.edit_text_background);
                this.form.amountInput.setBackgroundResource(R.drawable.edit_text_background);
                MoneyTransferFormFragment.showAlert(this.form, this.form.getString(R.string.not_available));
            } else if (this.form.accountNumber.length() == 0) {
                this.form.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                this.form.accountNumberContainer.setBackgroundResource(R.drawable.edit_text_background_error);
                this.form.accountNumberContainer.requestFocus();
                this.form.amountInput.setBackgroundResource(R.drawable.edit_text_background);
                MoneyTransferFormFragment.showAlert(this.form, this.form.getString(R.string.give_account_number));
            } else if (this.form.amount.length() == 0) {
                this.form.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                this.form.accountNumberContainer.setBackgroundResource(R.drawable.edit_text_background);
                this.form.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                this.form.amountInput.requestFocus();
                MoneyTransferFormFragment.showAlert(this.form, this.form.getString(R.string.give_amount));
            } else if (this.form.amountStatus == 0) {
                this.form.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                this.form.accountNumberContainer.setBackgroundResource(R.drawable.edit_text_background);
                this.form.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                this.form.amountInput.requestFocus();
                MoneyTransferFormFragment.showAlert(this.form, this.form.getString(R.string.zero_amount_alert));
            } else if (this.form.amountStatus == -1) {
                this.form.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                this.form.accountNumberContainer.setBackgroundResource(R.drawable.edit_text_background);
                this.form.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                this.form.amountInput.requestFocus();
                MoneyTransferFormFragment.showAlert(this.form, this.form.getString(R.string.invalid_amount));
            }
        } else if (MoneyTransferActivity.connection.isConnected()) {
            new TransferTask(this.form, 2).execute(new Void[0]);
        } else {
            new TransferTask(this.form, 0).execute(new Void[0]);
        }
    }
}
