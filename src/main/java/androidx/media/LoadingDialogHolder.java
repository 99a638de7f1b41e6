package androidx.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.recharge.ui.DialogAction;
import app.recharge.ui.LoadingDialog;

/**
 * Holds a loading dialog that any thread can show or dismiss; both run on the main thread.
 */
public final class LoadingDialogHolder {

    public final LoadingDialog dialog;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LoadingDialogHolder(Context context) {
        dialog = new LoadingDialog(context);
    }

    public void show() {
        handler.post(new DialogAction(this, 0));
    }

    public void dismiss() {
        handler.post(new DialogAction(this, 1));
    }
}
