/*
 * Closes the dialog it is attached to when one of its buttons is clicked, for kinds 0, 1 and 2.
 */
package app.moneytransfer;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    /**
     * The form argument is not stored. The listener always gets kind 1.
     */
    public DismissClickListener(MoneyTransferFormFragment amountForm) {
        super();
        this.kind = 1;
    }

    public DismissClickListener(int kind) {
        super();
        this.kind = kind;
    }

    private void handleClick(DialogInterface dialog, int which) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A kind outside 0 to 2 matches no case and leaves the dialog open.
        switch (kind) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            case 2:
                dialog.dismiss();
                break;
        }
    }
}
