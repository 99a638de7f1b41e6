/*
 * Holds a DismissibleView, but onDismiss hides whichever view it is given by setting it GONE,
 * which also frees its layout space.
 */
package dismiss;

import android.view.View;

/**
 * Hides a swiped-away view.
 */
public class DismissListener {

    public final DismissibleView target;

    public DismissListener(DismissibleView target) {
        this.target = target;
    }

    public void onDismiss(View view) {
        view.setVisibility(View.GONE);
    }
}
