/*
 * Checks the top-up form before it is submitted: first the number must be non-empty, then the
 * amount, then the operator list must be loaded. Each failed check shows a toast and stops there.
 * Only when all pass does it start a WorkerTask with the value 4 and this listener.
 */
package app.topup;

import android.view.View;
import android.widget.Toast;

import app.notification.WorkerTask;

import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.sndana.k23432.R;

public final class TopUpSubmitListener implements View.OnClickListener {
    public final MobileTopUpActivity activity;
    public TopUpSubmitListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(activity.numberInput.getText().toString().equals("")) {
            Toast.makeText(activity, R.string.please_entery_mobile_number,
                Toast.LENGTH_LONG).show();
        } else if(activity.amountInput.getText().toString().equals("")) {
            Toast.makeText(activity, R.string.please_enter_topup_amount,
                Toast.LENGTH_LONG).show();
        } else {
            // This check comes after the text fields, so an empty field is reported first even
            // when no operators have arrived.
            if(this.activity.client.operatorList == null) {
                Toast.makeText(activity, R.string.operator_not_loaded,
                    Toast.LENGTH_SHORT).show();
                return;
            }

            new WorkerTask(4, this).execute(new String[]{""});
        }
    }
}
