/*
 * Dialog button handler on the root screen. Mode 0 restarts the app: it clears service state,
 * deletes the cached STUN info file for the current op code, resets the shared STUN info, finishes
 * the screen and sets an alarm that relaunches RootActivity a second later. Any other mode only
 * finishes the screen.
 */
package app.recharge.listener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.widget.n2_2;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ServiceUtil;

import config.DialerConfigHolder;

public final class RestartClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final RootActivity activity;

    public RestartClickListener(RootActivity ra, int i) {
        this.mode = i;
        this.activity = ra;
    }

	@Override
	public final void onClick(DialogInterface dialog, int arg1) {
        RootActivity activity = this.activity;
        switch (mode) {
            case 0:
                ServiceUtil.clearState();
                int cloudRedundancy = SettingsActivity.cloudRedundancy;
                // Position of the current server type in the dialer config; 0 adds no suffix to
                // the file name.
                int opCodeInt = DialerConfigHolder.indexOf(DialerService.serverType);
                // The name is "STUN_INFO_" plus the saved op_code, plus a suffix only when the
                // index is non-zero; for example op_code "abc" with index 0 gives "STUN_INFO_abc".
                activity.deleteFile("STUN_INFO_" + activity.preferences.getString("op_code", "") + (opCodeInt!=0? n2_2.g(opCodeInt, "_"):""));

                StunProvider.getStunInfo2().reset();

                activity.finish();
                // Start the app again one second from now
                Intent restart = new Intent(activity, RootActivity.class);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code
                // 123456, and recent Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE on a
                // PendingIntent.
                PendingIntent intentRestart = PendingIntent.getActivity(activity,123456, restart, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmRestart = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                // RTC uses wall-clock time and does not wake a sleeping device, so the relaunch
                // fires once the device is awake after that time.
                alarmRestart.set(AlarmManager.RTC,System.currentTimeMillis()+1000, intentRestart);

                StunProvider.getStunInfo2().reset();
                return;
            default:
                activity.finish();
        }
	}
}
