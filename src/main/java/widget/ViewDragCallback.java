/*
 * Default callbacks for ViewDragHelper, where only tryCaptureView must be supplied. The clamp
 * methods return 0, so a subclass that does not override clampViewPositionHorizontal keeps the
 * dragged view's left edge at 0. The notification methods do nothing.
 */
package widget;

import android.view.View;

/**
 * Callbacks of {@link ViewDragHelper} for one dragged view.
 */
public abstract class ViewDragCallback {

    public int getViewHorizontalDragRange(View child) {
        return 0;
    }

    public int clampViewPositionHorizontal(View child, int left) {
        return 0;
    }

    public int clampViewPositionVertical(View child, int top) {
        return 0;
    }

    public abstract boolean tryCaptureView(View child, int pointerId);

    public void onViewCaptured(View child, int pointerId) {
    }

    public void onViewDragStateChanged(int state) {
    }

    public void onViewPositionChanged(View child, int left, int top) {
    }

    public void onViewReleased(View child, float xvel, float yvel) {
    }
}
