/*
 * Steps a SwipeDismissBehavior's settle animation one frame at a time on the view it was posted
 * to. When settling ends and the dismiss flag is set, it reports the view to the behavior's
 * listener; a null listener or a false flag ends it silently.
 */
package app.swipe;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

public final class DismissRunnable implements Runnable {

    public final SwipeDismissBehavior behavior;
    public final View view;
    public final boolean dismiss;

    public DismissRunnable(SwipeDismissBehavior behavior, View view, boolean dismiss) {
        this.behavior = behavior;
        this.view = view;
        this.dismiss = dismiss;
    }

    @Override
    public final void run() {
        // Reposts itself each animation frame while continueSettling() is true; onDismiss runs
        // only after that.
        if (behavior.viewDragHelper != null && behavior.viewDragHelper.continueSettling()) {
            view.postOnAnimation(this);
        } else if (dismiss && behavior.listener != null) {
            // Without a listener the view still settles, but the dismissal goes unreported.
            behavior.listener.onDismiss(view);
        }
    }

}
