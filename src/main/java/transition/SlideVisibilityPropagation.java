/*
 * Computes the start delay for each view in a slide transition, so that views stagger by where
 * they sit relative to the slide edge inside the scene root. The edge picks which distance is
 * measured, with START and END resolved by layout direction. The delay is that distance, as a
 * fraction of the root's width or height, applied to one third of the transition duration.
 */
package transition;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;

public final class SlideVisibilityPropagation extends VisibilityPropagation {

    public int mSlideEdge;

    @Override
    public final long getStartDelay(ViewGroup sceneRoot, Transition transition,
            CapturedValues startValues, CapturedValues endValues) {
        // With no captured values at all, there is nothing to place, so there is no delay.
        if (startValues == null && endValues == null) {
            return 0;
        }
        int directionMultiplier = 1;
        CapturedValues positionValues;
        int startVisibility = View.GONE;
        if (endValues != null && startValues != null) {
            Integer visibility = (Integer) startValues.values.get("android:visibilityPropagation:visibility");
            if (visibility != null) {
                startVisibility = visibility;
            }
        }
        // A disappearing view, or one that was visible at the start, is measured at its start
        // position and gets a negative multiplier.
        if (endValues == null || startVisibility == View.VISIBLE) {
            positionValues = startValues;
            directionMultiplier = -1;
        } else {
            positionValues = endValues;
        }
        int viewCenterX = getViewCoordinate(positionValues, 0);
        int viewCenterY = getViewCoordinate(positionValues, 1);
        int[] loc = new int[2];
        sceneRoot.getLocationOnScreen(loc);
        // Adding the translation makes the scene bounds follow a shifted root.
        int left = loc[0] + Math.round(sceneRoot.getTranslationX());
        int top = loc[1] + Math.round(sceneRoot.getTranslationY());
        int right = left + sceneRoot.getWidth();
        int bottom = top + sceneRoot.getHeight();
        int epicenterX = (left + right) / 2;
        int epicenterY = (top + bottom) / 2;
        final float distance;
        final int gravity;
        if (mSlideEdge == Gravity.START) {
            gravity = sceneRoot.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? Gravity.RIGHT
                    : Gravity.LEFT;
        } else if (mSlideEdge == Gravity.END) {
            gravity = sceneRoot.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? Gravity.LEFT
                    : Gravity.RIGHT;
        } else {
            gravity = mSlideEdge;
        }
        switch (gravity) {
            case Gravity.LEFT:
                // For example, with a root spanning 0 to 1000 wide and a view centered at x 300 on
                // the root's vertical center, distance = 1000 - 300 + 0 = 700.
                distance = (right - viewCenterX)
                        + Math.abs(epicenterY - viewCenterY);
                break;
            case Gravity.TOP:
                distance = (bottom - viewCenterY)
                        + Math.abs(epicenterX - viewCenterX);
                break;
            case Gravity.RIGHT:
                distance = (viewCenterX - left)
                        + Math.abs(epicenterY - viewCenterY);
                break;
            case Gravity.BOTTOM:
                distance = (viewCenterY - top)
                        + Math.abs(epicenterX - viewCenterX);
                break;
            default:
                distance = 0;
                break;
        }
        /* The delay grows with the view's distance from the slide edge,
         * relative to the scene size, using a third of the duration.
         */
        float maxDistance = (gravity == Gravity.LEFT || gravity == Gravity.RIGHT
                || gravity == Gravity.START || gravity == Gravity.END)
                ? sceneRoot.getWidth()
                : sceneRoot.getHeight();
        // Continuing the LEFT example with width 1000, the fraction is 0.7, and with the 300 ms
        // fallback the delay is round(300 / 3 * 0.7) = 70 ms.
        float distanceFraction = distance / maxDistance;
        long duration = transition.mDuration;
        // A negative duration means none was set on the transition, so 300 ms is used.
        if (duration < 0) {
            duration = 300;
        }
        return Math.round(duration * directionMultiplier / 3.0f * distanceFraction);
    }

}
