package kotlin.reflect;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import sim.SimInfo;

/** App helper (renamed by the build tool). */
public final class w_2 {
    /** The active SIMs; needs READ_PHONE_STATE. */
    public static ArrayList i(Context context) {
        ArrayList<SimInfo> list = new ArrayList<>();
        List<SubscriptionInfo> subs = context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
        if (subs != null) {
            for (SubscriptionInfo info : subs) {
                list.add(new SimInfo(1, info.getIccId()));
            }
        }
        return list;
    }
}
