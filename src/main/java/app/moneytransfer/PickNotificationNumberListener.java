package app.moneytransfer;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ActivityLauncher;

public final class PickNotificationNumberListener implements View.OnClickListener {
    public final MoneyTransferFormFragment form;

    public PickNotificationNumberListener(MoneyTransferFormFragment form) {
        this.form = form;
    }

    @Override
    public void onClick(View v) {
        this.form.isActive = false;
        ActivityLauncher.getInstance().launch(12323, this.form);
    }
}
