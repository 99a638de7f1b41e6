/*
 * One listener class serves two spinners on MoneyTransferFormFragment, told apart by type. Both
 * skip their work while the form's ignoreSelection flag is set, but only a non-zero type clears it
 * afterward, so the flag suppresses one selection on that spinner and a type 0 listener never
 * resets it.
 */
package app.moneytransfer;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int type;
    public final MoneyTransferFormFragment form;

    public SpinnerSelectionListener(MoneyTransferFormFragment form, int type) {
        this.type = type;
        this.form = form;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (type) {
            case 0:
                if (!this.form.ignoreSelection) {
                    // The position is saved on the form before onIndexSelected runs.
                    this.form.selectedIndex = position;
                    MoneyTransferFormFragment.onIndexSelected(this.form, position);
                }
                break;
            default:
                if (!this.form.ignoreSelection) {
                    // The chosen value is looked up by position in spinnerValues, so that list
                    // must stay in the same order as the spinner's items.
                    this.form.onValueSelected((String) this.form.spinnerValues.get(position));
                }
                this.form.ignoreSelection = false;
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
