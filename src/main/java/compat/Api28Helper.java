package compat;

import android.graphics.drawable.Icon;

/**
 * API 28 calls on platform objects.
 */
public final class Api28Helper {

    public static int getType(Object icon) {
        return ((Icon) icon).getType();
    }
}
