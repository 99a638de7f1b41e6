package app.moneytransfer;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ActivityLauncher;

public final class PickAccountNumberListener implements View.OnClickListener {
    public final MoneyTransferFormFragment form;

    public PickAccountNumberListener(MoneyTransferFormFragment form) {
        this.form = form;
    }

    @Override
    public void onClick(View v) {
        this.form.isActive = false;
        ActivityLauncher.getInstance().launch(12321, this.form);
    }
}
