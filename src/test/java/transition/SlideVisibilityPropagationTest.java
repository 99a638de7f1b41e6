/*
 * Checks under Robolectric that SlideVisibilityPropagation gives a later start delay to one view
 * than another in the same FrameLayout. Both views are 10×10. The view named near sits at the
 * right edge and the view named far at the left. With the slide edge set to LEFT and a 300 ms
 * transition, the left-hand view must get the larger delay.
 */
package transition;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.transition.Transition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideVisibilityPropagationTest {
    @Test
    public void delayGrowsWithDistanceFromTheEdge() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        View near = new View(activity);
        View far = new View(activity);
        FrameLayout.LayoutParams right = new FrameLayout.LayoutParams(10, 10, Gravity.RIGHT);
        root.addView(near, right);
        root.addView(far, new FrameLayout.LayoutParams(10, 10));
        activity.setContentView(root);
        // Idling the main looper lets the pending layout pass run, so both views have positions
        // before their values are captured.
        shadowOf(Looper.getMainLooper()).idle();
        SlideVisibilityPropagation propagation = new SlideVisibilityPropagation();
        propagation.mSlideEdge = Gravity.LEFT;
        Transition transition = new Transition();
        // Replaces the stub's -1 default, which means not set, with an explicit 300 ms.
        transition.mDuration = 300;
        assertTrue(delay(propagation, root, transition, far) > delay(propagation, root, transition, near));
    }

    /**
     * Captures v's values into a fresh CapturedValues, then asks for its delay as an end state
     * with null start values.
     */
    private static long delay(SlideVisibilityPropagation p, FrameLayout root, Transition t, View v) {
        CapturedValues end = new CapturedValues();
        end.view = v;
        p.captureValues(end);
        return p.getStartDelay(root, t, null, end);
    }
}
