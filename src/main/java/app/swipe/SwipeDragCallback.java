package app.swipe;

import android.view.View;
import android.view.ViewParent;

import androidx.fragment.app.i_2;

import com.google.android.material.behavior.SwipeDismissBehavior;

import dismiss.DismissibleView;
import widget.ViewDragCallback;

/**
 * Drag callback used to implement swipe functionality in {@link SwipeDismissBehavior}.
 */
public final class SwipeDragCallback extends ViewDragCallback {

    /**
     * Owning behavior; its callbacks and settings are read on every drag event.
     */
    public final SwipeDismissBehavior behavior;

    public int originalX;
    /**
     * -1 means no pointer owns the drag; it is reset on release so any pointer can capture next.
     */
    public int activePointerId = -1;

    public SwipeDragCallback(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public final int getViewHorizontalDragRange(View child) {
        return child.getWidth();
    }

    @Override
    public final int clampViewPositionHorizontal(View view, int left) {
        boolean isRtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int min;
        int max;

        // Values 0 and 1 of behavior.swipeDirection each allow one side only, mirrored under RTL;
        // any other value allows one view width either way. With originalX 0, width 300 and
        // direction 2, left is clamped to [-300, 300].
        if (behavior.swipeDirection == 0) {
            if (isRtl) {
                //swipe to the left
                min = originalX - view.getWidth();
                max = originalX;
            } else {
                //swipe to the right
                min = originalX;
                max = originalX + view.getWidth();
            }
        } else if (behavior.swipeDirection == 1) {
            if (isRtl) {
                //swipe to the right
                min = originalX;
                max = originalX + view.getWidth();
            } else {
                //swipe to the left
                min = originalX - view.getWidth();
                max = originalX;
            }
        } else {
            min = originalX - view.getWidth();
            max = originalX + view.getWidth();
        }

        return Math.min(Math.max(min, left), max);
    }

    @Override
    public final int clampViewPositionVertical(View child, int top) {
        // Returning the current top keeps the view from moving vertically.
        return child.getTop();
    }

    @Override
    public final boolean tryCaptureView(View child, int pointerId) {
        // Capture needs a free drag or the same pointer, and behavior.canSwipeDismissView must
        // accept the child.
        return (activePointerId == -1 || activePointerId == pointerId)
                && behavior.canSwipeDismissView(child);
    }

    @Override
    public final void onViewCaptured(View view, int activePointerId) {
        this.activePointerId = activePointerId;
        // All clamping, fading and release targets are measured from this left edge.
        originalX = view.getLeft();

        // Keep the parent from intercepting touch events while dragging
        ViewParent parent = view.getParent();
        if (parent != null) {
            // behavior.requestingDisallowInterceptTouchEvent is true only for the duration of the
            // disallow call.
            behavior.requestingDisallowInterceptTouchEvent = true;
            parent.requestDisallowInterceptTouchEvent(true);
            behavior.requestingDisallowInterceptTouchEvent = false;
        }
    }

    @Override
    public final void onViewDragStateChanged(int state) {
        // State 0 restores the target's timeout and states 1 and 2 pause it; nothing runs
        // while behavior.listener is null.
        if (behavior.listener != null) {
            final DismissibleView swipeDismiss = behavior.listener.target;
            if (state == 0) {
                i_2.getInstance().restoreTimeoutIfPaused(swipeDismiss.callback);
            } else if (state == 1 || state == 2) {
                i_2.getInstance().pauseTimeout(swipeDismiss.callback);
            }
        }
    }

    @Override
    public final void onViewPositionChanged(View child, int left, int top) {
        // With width 400, start 0.1 and end 0.6, the view stays opaque up to 40 px, is clear from 240
        // px, and at 140 px has alpha 0.5.
        final float startAlphaSwipeDistance = child.getWidth() * behavior.alphaStartSwipeDistance;
        final float endAlphaSwipeDistance = child.getWidth() * behavior.alphaEndSwipeDistance;
        final float distance = Math.abs(left - originalX);
        final float alpha = 1.0f - (distance - startAlphaSwipeDistance) /
                (endAlphaSwipeDistance - startAlphaSwipeDistance);
        if (distance <= startAlphaSwipeDistance) {
            child.setAlpha(1.0f);
        } else if (distance >= endAlphaSwipeDistance) {
            child.setAlpha(0.0f);
        } else {
            child.setAlpha(Math.min(Math.max(0.0f, alpha), 1.0f));
        }
    }

    @Override
    public final void onViewReleased(View child, float xvel, float yvel) {
        activePointerId = -1;
        final int childWidth = child.getWidth();
        int targetLeft;
        boolean dismiss = false;

        // A nonzero fling decides by direction alone; with direction 2 any fling dismisses, and values
        // other than 0, 1 and 2 never do.
        if (xvel != 0.0f) {
            final boolean isRtl = child.getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL;
            if (behavior.swipeDirection == 2) {
                dismiss = true;
            } else {
                if (behavior.swipeDirection == 0) {
                    if (isRtl) {
                        dismiss = xvel < 0.0f;
                    } else {
                        dismiss = xvel > 0.0f;
                    }
                } else if (behavior.swipeDirection == 1) {
                    if (isRtl) {
                        dismiss = xvel > 0.0f;
                    } else {
                        dismiss = xvel < 0.0f;
                    }
                }
            }
        } else {
            // Without velocity the view is dismissed after moving at least half its width, 150 px
            // for width 300.
            final int distance = child.getLeft() - originalX;
            final int thresholdDistance = Math.round(child.getWidth()
                    * 0.5f);
            dismiss = Math.abs(distance) >= thresholdDistance;
        }

        if (dismiss) {
            // A dismissed view slides one full width toward the fling or drag side; otherwise it
            // returns to originalX.
            final int flag = (xvel < 0.0f
                    || child.getLeft() < originalX)
                    ? originalX - childWidth
                    : originalX + childWidth;
            targetLeft = flag;
        } else {
            targetLeft = originalX;
        }

        // When settleCapturedViewAt returns true, settling continues frame by frame in
        // DismissRunnable; otherwise dismissal is reported at once.
        if (behavior.viewDragHelper.settleCapturedViewAt(targetLeft, child.getTop())) {
            child.postOnAnimation(new
                    DismissRunnable(behavior, child, dismiss));
        } else if (dismiss && behavior.listener != null) {
            behavior.listener.onDismiss(child);
        }
    }

}
