package dismiss;

import android.view.View;

/**
 * A view shown for a while and then hidden; its timeout runs through the {@code i_2} manager.
 */
public class DismissibleView {

    public final View view;

    /** Hides the view when its timeout runs out. */
    public final Runnable callback;

    public DismissibleView(View view) {
        this.view = view;
        this.callback = () -> view.setVisibility(View.GONE);
    }
}
