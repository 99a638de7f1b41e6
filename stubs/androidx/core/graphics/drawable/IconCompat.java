// Stand-in for androidx.core.graphics.drawable.IconCompat (AndroidX Core): the members the app calls
// (type, platform icon, resource factory, resource id).
package androidx.core.graphics.drawable;

public class IconCompat {

    /** Icon type: -1 unknown, 2 resource. */
    public int mType = -1;
    /** The platform icon when the type is unknown. */
    public Object mObj1;
    private int resId;

    /** Icon from a drawable resource. */
    public static IconCompat createWithResource(int resId) {
        IconCompat icon = new IconCompat();
        icon.mType = 2;
        icon.resId = resId;
        return icon;
    }

    /** Resource id of a resource icon. */
    public int getResId() {
        if (mType != 2) {
            throw new IllegalStateException("called getResId() on " + this);
        }
        return resId;
    }
}
