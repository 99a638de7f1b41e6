package transition;

import android.view.View;

import java.lang.reflect.Field;

/**
 * Sets a view's visibility for a transition without a layout pass, by writing its view flags.
 */
public class ViewUtilsImpl {

    private static final int VISIBILITY_MASK = 0x0C;

    public void setTransitionVisibility(View view, int visibility) {
        try {
            Field field = View.class.getDeclaredField("mViewFlags");
            field.setAccessible(true);
            int flags = field.getInt(view);
            field.setInt(view, (flags & ~VISIBILITY_MASK) | visibility);
        } catch (ReflectiveOperationException e) {
            view.setVisibility(visibility);
        }
    }
}
