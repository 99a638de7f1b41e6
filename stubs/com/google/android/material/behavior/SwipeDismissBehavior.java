// Stand-in for com.google.android.material.behavior.SwipeDismissBehavior (Material Components): the
// members the app's SwipeDragCallback calls, attached to a view as its touch listener.
package com.google.android.material.behavior;

import android.view.MotionEvent;
import android.view.View;

import app.swipe.SwipeDragCallback;
import dismiss.DismissListener;
import widget.ViewDragHelper;

public class SwipeDismissBehavior implements View.OnTouchListener {

    /** Drag helper of the attached view. */
    public ViewDragHelper viewDragHelper;
    /** Told when the view is swiped away. */
    public DismissListener listener;
    /** True while the parent is asked not to intercept. */
    public boolean requestingDisallowInterceptTouchEvent;
    /** Swipe direction: 0 start to end, 1 end to start, 2 either. */
    public int swipeDirection = 2;
    /** Fraction of the width where fading starts. */
    public float alphaStartSwipeDistance = 0f;
    /** Fraction of the width where the view is fully faded. */
    public float alphaEndSwipeDistance = 0.5f;

    /** Whether the view may be swiped away. */
    public boolean canSwipeDismissView(View view) {
        return true;
    }

    public void attach(View view) {
        viewDragHelper = new ViewDragHelper(view, new SwipeDragCallback(this));
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return viewDragHelper.processTouchEvent(event);
    }
}
