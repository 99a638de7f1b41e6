/*
 * Forwards a bounds change to View.setLeftTopRightBottom, which exists only from API 29 on.
 */
package transition;

import android.view.View;

/** API 29 View bounds call. */
final class ViewBoundsApi {

    static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }
}
