/*
 * Touch listener for the root screen that reads the event action in each mode and returns false in
 * every branch, so the touch is never consumed and the view's own handling always continues; the
 * mode does not change the result.
 */
package app.recharge.listener;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class RootTouchListener implements View.OnTouchListener {
    public final int mode;
    public final RootActivity activity;

    public RootTouchListener(RootActivity ra, int i) {
        this.mode = i;
        this.activity = ra;
    }

	@Override
	public final boolean onTouch(View v, MotionEvent arg1) {
        switch (mode) {
            case 0:
                arg1.getAction();
                return false;
            case 1:
                arg1.getAction();
                return false;
            default:
                arg1.getAction();
                return false;
        }
	}
}
