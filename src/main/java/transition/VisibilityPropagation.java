/*
 * Base class for transition propagations. captureValues records a view's visibility and the
 * on-screen position of its centre, including translation. getViewCoordinate reads back one axis
 * of that centre, giving -1 when no values or no centre were captured. Subclasses turn these
 * values into a start delay.
 */
package transition;

import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;

/**
 * Propagation that uses the visibility and the centre of each view captured for a transition.
 */
public abstract class VisibilityPropagation {

    static final String PROPNAME_VISIBILITY = "android:visibilityPropagation:visibility";

    static final String PROPNAME_VIEW_CENTER = "android:visibilityPropagation:center";

    public abstract long getStartDelay(ViewGroup sceneRoot, Transition transition,
            CapturedValues startValues, CapturedValues endValues);

    public void captureValues(CapturedValues values) {
        View view = values.view;
        values.values.put(PROPNAME_VISIBILITY, view.getVisibility());
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // Example: a view at screen x 100 with translationX 10.4 and width 51 gives centre x 100 +
        // 10 + 25 = 135, since the width is halved with integer division.
        loc[0] += Math.round(view.getTranslationX()) + view.getWidth() / 2;
        loc[1] += Math.round(view.getTranslationY()) + view.getHeight() / 2;
        values.values.put(PROPNAME_VIEW_CENTER, loc);
    }

    public int getViewCoordinate(CapturedValues values, int axis) {
        if (values == null) {
            return -1;
        }
        int[] center = (int[]) values.values.get(PROPNAME_VIEW_CENTER);
        // axis 0 is x and 1 is y, matching the array that captureValues fills.
        return center == null ? -1 : center[axis];
    }
}
