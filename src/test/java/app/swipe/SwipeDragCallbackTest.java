/*
 * Drives a swipe on a laid-out 400 × 100 view through the dismiss behaviour using synthetic touch
 * events, then checks that the view ends hidden and moved one full width to the right.
 */
package app.swipe;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.behavior.SwipeDismissBehavior;

import dismiss.DismissListener;
import dismiss.DismissibleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SwipeDragCallbackTest {
    @Test
    public void dragPastHalfTheWidthDismissesTheView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout parent = new FrameLayout(activity);
        View view = new View(activity);
        parent.addView(view, new FrameLayout.LayoutParams(400, 100));
        activity.setContentView(parent);
        // Runs the pending layout pass so the view has its 400-pixel width before any drag is
        // measured against it.
        ShadowLooper.idleMainLooper();
        SwipeDismissBehavior behavior = new SwipeDismissBehavior();
        behavior.listener = new DismissListener(new DismissibleView(view));
        behavior.attach(view);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        // Moving from x 10 to x 250 is a 240-pixel drag, which is past half of the 400-pixel
        // width.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 250, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 250, 50, 0));
        // Lets the settle animation that follows the release run for a second of looper time
        // before the end state is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(400, view.getLeft());
    }
}
