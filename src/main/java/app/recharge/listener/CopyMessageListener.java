/*
 * Long-press handler that copies one fixed message text to the clipboard as plain text labelled
 * "message", using the notification screen held by holder to reach the clipboard service.
 */
package app.recharge.listener;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.NotificationActivity;

import adapter.ActivityHolder;

public final class CopyMessageListener implements View.OnLongClickListener {
    public final ActivityHolder holder;
    public final String text;

    public CopyMessageListener(ActivityHolder holder, String text) {
        this.holder = holder;
        this.text = text;
    }

	@Override
	public final boolean onLongClick(View v) {
        // A holder whose activity is not a NotificationActivity throws here, outside the try
        // below.
        NotificationActivity instance = (NotificationActivity) this.holder.activity;
        String text = this.text;

        try {
            ClipboardManager clipboard = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("message", text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception ignored) {
        }

        // Reports the long press as not consumed, so the view may still run its default long-press
        // handling.
        return false;
    }
}
