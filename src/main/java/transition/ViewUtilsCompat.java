/*
 * Forwards view transform, bounds and transition-visibility calls to platform helper classes. On
 * the first NoSuchMethodError for a feature, it clears that feature's flag, so later calls skip
 * the feature. The flags are static, so one failure turns the feature off for every instance for
 * the rest of the process.
 */
package transition;

import android.graphics.Matrix;
import android.os.Build;
import android.view.View;

public class ViewUtilsCompat extends ViewUtilsImpl {
    
    public static boolean animationMatrixSupported = true;
    
    public static boolean inverseMatrixSupported = true;
    
    public static boolean globalMatrixSupported = true;
    
    public static boolean leftTopRightBottomSupported = true;
    
    public static boolean visibilitySupported = true;

    @Override
    public void setTransitionVisibility(View view, int visibility) {
        // API 28 keeps the base implementation
        if (Build.VERSION.SDK_INT == 28) {
            super.setTransitionVisibility(view, visibility);
        } else if (visibilitySupported) {
            try {
                ViewVisibilityApi.setTransitionVisibility(view, visibility);
            } catch (NoSuchMethodError e) {
                // From now on, calls on any SDK other than 28 return without changing visibility.
                visibilitySupported = false;
            }
        }
    }

    public void setAnimationMatrix(View view, Matrix matrix) {
        if (animationMatrixSupported) {
            try {
                ViewMatrixApi.setAnimationMatrix(view, matrix);
            } catch (NoSuchMethodError e) {
                // After this, setAnimationMatrix does nothing. Errors other than NoSuchMethodError
                // still propagate to the caller.
                animationMatrixSupported = false;
            }
        }
    }

    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        if (leftTopRightBottomSupported) {
            try {
                ViewBoundsApi.setLeftTopRightBottom(view, left, top, right, bottom);
            } catch (NoSuchMethodError e) {
                // Once cleared, bounds set through this method are silently dropped.
                leftTopRightBottomSupported = false;
            }
        }
    }

    public void transformMatrixToLocal(View view, Matrix matrix) {
        if (inverseMatrixSupported) {
            try {
                ViewMatrixApi.transformMatrixToLocal(view, matrix);
            } catch (NoSuchMethodError e) {
                // The same one-way switch applies: after a failure, transformMatrixToLocal leaves
                // the matrix unchanged.
                inverseMatrixSupported = false;
            }
        }
    }

    public void transformMatrixToGlobal(View view, Matrix matrix) {
        if (globalMatrixSupported) {
            try {
                ViewMatrixApi.transformMatrixToGlobal(view, matrix);
            } catch (NoSuchMethodError e) {
                globalMatrixSupported = false;
            }
        }
    }

}
