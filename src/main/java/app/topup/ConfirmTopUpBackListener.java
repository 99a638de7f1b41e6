/*
 * Makes a click on the confirm screen's back control act like the system back key by calling the
 * activity's onBackPressed.
 */
package app.topup;

import android.view.View;

import com.elvalio.itelmobiledialer.topup.ConfirmTopUpActivity;

public final class ConfirmTopUpBackListener implements View.OnClickListener{
    public final ConfirmTopUpActivity activity;
    public ConfirmTopUpBackListener(ConfirmTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
