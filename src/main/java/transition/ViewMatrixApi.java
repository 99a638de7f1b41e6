/*
 * Static forwarders to three View matrix methods that exist only from API 29 on, so callers must
 * check the API level before using them.
 */
package transition;

import android.graphics.Matrix;
import android.view.View;

/** API 29 View matrix calls. */
final class ViewMatrixApi {

    static void setAnimationMatrix(View view, Matrix matrix) {
        view.setAnimationMatrix(matrix);
    }

    static void transformMatrixToLocal(View view, Matrix matrix) {
        view.transformMatrixToLocal(matrix);
    }

    static void transformMatrixToGlobal(View view, Matrix matrix) {
        view.transformMatrixToGlobal(matrix);
    }
}
