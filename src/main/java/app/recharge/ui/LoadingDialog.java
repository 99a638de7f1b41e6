/*
 * ProgressDialog subclass that only passes the context to its parent.
 */
package app.recharge.ui;

import android.app.ProgressDialog;
import android.content.Context;

public final class LoadingDialog extends ProgressDialog {


    public LoadingDialog(Context ctx) {
        super(ctx);
    }
}
