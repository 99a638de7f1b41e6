/*
 * Moves one view horizontally with the finger, then animates it to a resting place.
 * processTouchEvent captures the view on DOWN if the callback agrees, shifts it by the raw-x
 * change on each MOVE through the callback's clamp, and reports the release velocity on UP or
 * CANCEL. The callback may then call settleCapturedViewAt, after which the owner must call
 * continueSettling on each frame until it returns false. setState reports each change of state to
 * the callback.
 */
package widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;

/**
 * Drags one view sideways by touch and settles it where the callback releases it. States: 0 idle,
 * 1 dragging, 2 settling.
 */
public final class ViewDragHelper {

    private final View view;
    private final ViewDragCallback callback;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private float lastX;
    private int state;

    public ViewDragHelper(View view, ViewDragCallback callback) {
        this.view = view;
        this.callback = callback;
        this.scroller = new OverScroller(view.getContext());
    }

    public boolean processTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A refused capture leaves the state idle, so the MOVE and UP events that follow
                // are ignored.
                if (!callback.tryCaptureView(view, event.getPointerId(0))) {
                    return false;
                }
                callback.onViewCaptured(view, event.getPointerId(0));
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                // Raw screen x is used, so moving the view does not itself change the measured
                // deltas.
                lastX = event.getRawX();
                setState(1);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (state != 1) {
                    return false;
                }
                velocityTracker.addMovement(event);
                // Example: with left 0, lastX 200 and raw x 215, the proposed left is 15, and the
                // callback's clamp decides the final value.
                int left = callback.clampViewPositionHorizontal(view,
                        view.getLeft() + Math.round(event.getRawX() - lastX));
                lastX = event.getRawX();
                // Offsetting by the difference moves the view without a layout pass.
                view.offsetLeftAndRight(left - view.getLeft());
                callback.onViewPositionChanged(view, left, view.getTop());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state != 1) {
                    return false;
                }
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                // CANCEL reports zero velocity. UP reports pixels per second, because of the 1000
                // passed above.
                float xvel = event.getActionMasked() == MotionEvent.ACTION_UP
                        ? velocityTracker.getXVelocity() : 0f;
                velocityTracker.recycle();
                velocityTracker = null;
                callback.onViewReleased(view, xvel, 0f);
                // onViewReleased may already have called settleCapturedViewAt and moved the state
                // to 2. The helper returns to idle only if it did not.
                if (state == 1) {
                    setState(0);
                }
                return true;
            default:
                return false;
        }
    }

    /** Starts settling the view at (left, top); true while it still has to move. */
    public boolean settleCapturedViewAt(int left, int top) {
        int dx = left - view.getLeft();
        int dy = top - view.getTop();
        // When the view is already in place, any running scroll is stopped and the state goes idle
        // at once.
        if (dx == 0 && dy == 0) {
            scroller.abortAnimation();
            setState(0);
            return false;
        }
        // The settle runs for 250 ms from the current position to the target.
        scroller.startScroll(view.getLeft(), view.getTop(), dx, dy, 250);
        setState(2);
        return true;
    }

    /** Moves a settling view one step; true while settling goes on. */
    public boolean continueSettling() {
        if (state != 2) {
            return false;
        }
        // computeScrollOffset returns false once the scroll has finished.
        boolean more = scroller.computeScrollOffset();
        int x = scroller.getCurrX();
        int y = scroller.getCurrY();
        view.offsetLeftAndRight(x - view.getLeft());
        view.offsetTopAndBottom(y - view.getTop());
        callback.onViewPositionChanged(view, x, y);
        // Reaching the final point ends settling at once instead of waiting out the full duration.
        if (more && x == scroller.getFinalX() && y == scroller.getFinalY()) {
            scroller.abortAnimation();
            more = false;
        }
        if (!more) {
            setState(0);
        }
        return more;
    }

    private void setState(int newState) {
        // Setting the same state again does not notify the callback a second time.
        if (state != newState) {
            state = newState;
            callback.onViewDragStateChanged(newState);
        }
    }
}
