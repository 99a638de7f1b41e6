/*
 * Click handler that opens RechargeOptionsActivity from the stored RechargeReportActivity,
 * building the intent with the application context and starting it through that activity.
 */
package app.recharge.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.recharge.RechargeOptionsActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeReportActivity;

public final class OpenOptionsListener implements View.OnClickListener {

    public final RechargeReportActivity activity;

    public OpenOptionsListener(RechargeReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Context ctx = activity.getApplicationContext();
        activity.startActivity(new Intent(ctx, RechargeOptionsActivity.class));
    }
}
