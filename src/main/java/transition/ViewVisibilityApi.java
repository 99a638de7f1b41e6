package transition;

import android.view.View;

/** API 29 View call, kept apart so a missing method surfaces as NoSuchMethodError here. */
final class ViewVisibilityApi {

    static void setTransitionVisibility(View view, int visibility) {
        view.setTransitionVisibility(visibility);
    }
}
