/*
 * Animation listener for the call screen's overlay that acts only when an animation ends: if
 * overlayVisible is false at that moment, the overlay view is set to GONE, otherwise it is left as
 * it is.
 */
package app.recharge.listener;

import android.animation.Animator;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class VisibilityAnimatorListener implements Animator.AnimatorListener {
    public final CallFrameGUIActivity activity;

    public VisibilityAnimatorListener(CallFrameGUIActivity cFGUI) {
        this.activity = cFGUI;
    }

	@Override
	public final void onAnimationStart(Animator animation) {

	}

	@Override
	public final void onAnimationEnd(Animator animation) {
        // The flag is read at the end, not the start, so a change made while the animation ran
        // decides whether the view is hidden.
        if (!this.activity.overlayVisible) {
            this.activity.overlayView.setVisibility(View.GONE);
        }
	}

	@Override
	public final void onAnimationCancel(Animator animation) {

	}

	@Override
	public final void onAnimationRepeat(Animator animation) {

	}
}
