package transition;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Values captured for one view at the start or end of a transition.
 */
public class CapturedValues {

    public final Map<String, Object> values = new HashMap<>();

    public View view;
}
