package b0;

import android.content.Context;

/** Runtime permission check. */
public class g {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
