/*
 * Steps the top-up screen back: from step 1 it re-enables the input view and returns to step 0,
 * and from any other step it finishes the activity.
 */
package app.topup;

import android.view.View;

import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;

public final class TopUpBackListener implements View.OnClickListener {
    public final MobileTopUpActivity activity;

    public TopUpBackListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(this.activity.step == 1) {
            this.activity.inputView.setEnabled(true);
            this.activity.step = 0;
        } else {
            this.activity.finish();
        }
    }
}
