/*
 * Dismisses the dialog, then sends a MoneyTransferActivity back to an earlier step. Kind 0 calls
 * startOver() only when reload is set. Every other kind calls showCountryList() when reload is set
 * and startOver() when it is not.
 */
package app.moneytransfer;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;

/**
 * For kind 0 the target must be a MoneyTransferActivity. Any other kind expects a
 * ConfirmationFragment whose requireActivity() returns a MoneyTransferActivity.
 */
public final class MoneyTransferDialogListener implements DialogInterface.OnClickListener {

    public final Object target;
    public final boolean reload;


    public MoneyTransferDialogListener(Object target, boolean reload, int kind) {
        super();
        this.kind = kind;
        this.target = target;
        this.reload = reload;
    }

    public final int kind;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                dialog.dismiss();
                if (reload) {
                    ((MoneyTransferActivity) target).startOver();
                }
                break;
            default:
                dialog.dismiss();
                // The cast happens on every non-zero kind, whatever reload is. requireActivity()
                // needs the fragment to still be attached when the button is pressed, or it
                // throws.
                ConfirmationFragment fragment = (ConfirmationFragment) target;
                if (reload) {
                    ((MoneyTransferActivity)fragment.requireActivity()).showCountryList();
                } else {
                    ((MoneyTransferActivity)fragment.requireActivity()).startOver();
                }
                break;
        }

    }
}
