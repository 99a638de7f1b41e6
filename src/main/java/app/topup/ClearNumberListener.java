/*
 * Handles a click on the top-up screen by emptying its number field and then asking
 * ActivityLauncher's shared instance to open the number picker with code 12321.
 */
package app.topup;

import android.view.View;

import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.elvalio.itelmobiledialer.util.ActivityLauncher;

public final class ClearNumberListener implements View.OnClickListener {
    public final MobileTopUpActivity activity;

    public ClearNumberListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.numberInput.setText("");
        ActivityLauncher.getInstance().openNumberPicker(this.activity,12321);
    }

}
