/*
 * Dialog click handler whose mode picks the target type. Mode 0 puts the chosen number, stripped
 * to digits, into the rate screen's input; mode 1 closes the recharge dialog and broadcasts a
 * request to start registration; any other mode adds the chosen number as an SMS recipient with
 * its contact name.
 */
package app.recharge.listener;

import android.content.DialogInterface;
import android.content.Intent;

import app.recharge.ui.RechargeTask;
import com.elvalio.itelmobiledialer.dialer.RateActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeByVoucherActivity;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import model.SmsRecipient;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public DialogClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                RateActivity activity = (RateActivity) target;
                // which indexes numberList; every non-digit is removed, for example "+44 20-7946"
                // becomes "44207946".
                activity.numberInput.setText(((String)activity.numberList.get(which)).replaceAll("\\D",""));
                return;
            case 1:
                RechargeTask task = (RechargeTask) target;
                task.alertDialog.dismiss();
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("start_registration", "");
                // The broadcast goes through the voucher screen reached via task.activity.owner,
                // so that owner must be a RechargeByVoucherActivity.
                g1.LocalBroadcastManager.getInstance((RechargeByVoucherActivity) task.activity.owner).sendBroadcast(intent);
                return;
            default:
                NewSMSActivity smsActivity = (NewSMSActivity) target;
                String contactName = ByteUtils.getContactName(smsActivity.getApplicationContext(), (String) smsActivity.numberList.get(which));
                // A number with no matching contact gets an empty name, so the recipient never
                // holds a null name.
                if (contactName==null) contactName="";
                // The contact lookup uses the raw list entry, while the stored number keeps digits
                // only.
                smsActivity.addRecipient(new SmsRecipient(contactName, ((String)smsActivity.numberList.get(which)).replaceAll("\\D","")));
        }
    }
}
