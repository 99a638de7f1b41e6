/*
 * Builds a notification action from a drawable resource id, a title and a PendingIntent, wrapping
 * a non-zero id in an IconCompat. When that icon's type resolves to the resource type, its
 * resource id is copied into iconResId. On API 28 and later Api28Helper resolves the type; on
 * earlier versions it is read by reflection.
 */
package app.notification;

import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import java.lang.reflect.InvocationTargetException;

import compat.Api28Helper;

public final class NotificationAction {
    public final CharSequence title;
    public final PendingIntent actionIntent;
    public final Bundle mExtras;
    /**
     * Null when the action is built with icon id 0.
     */
    public IconCompat icon;
    public final boolean allowGeneratedReplies;
    /**
     * Stays 0 unless the icon's type resolves to 2; it then holds the IconCompat's resource id.
     */
    public int iconResId;
    public boolean visible;

    public NotificationAction(int icon, String title, PendingIntent actionIntent) {
        IconCompat compat;
        // An id of 0 means no icon, so icon stays null and the type lookup below is skipped.
        if (icon == 0) {
            compat = null;
        } else {
            compat = IconCompat.createWithResource(icon);
        }
        Bundle extras = new Bundle();
        visible = true;
        this.icon = compat;
        if (compat != null) {
            // Resolve the icon type when it is not known yet; type 2 carries a resource id.
            int type = compat.mType;
            if (type == -1) {
                Object iconObject = compat.mObj1;
                // Each of the three caught reflection failures is logged and leaves the type at
                // -1, so no resource id is taken and iconResId stays 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    type = Api28Helper.getType(iconObject);
                } else {
                    try {
                        type = (Integer) iconObject.getClass().getMethod("getType").invoke(iconObject);
                    } catch (IllegalAccessException e) {
                        Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
                        type = -1;
                    } catch (InvocationTargetException e) {
                        Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
                        type = -1;
                    } catch (NoSuchMethodException e) {
                        Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
                        type = -1;
                    }
                }
            }
            if (type == 2) {
                this.iconResId = compat.getResId();
            }
        }
        // The title is stored only after passing through TextLimiter.limit.
        this.title = TextLimiter.limit(title);
        this.actionIntent = actionIntent;
        // Extras start as a new empty bundle, and generated replies are always allowed.
        this.mExtras = extras;
        this.allowGeneratedReplies = true;
        visible = true;
    }


}
