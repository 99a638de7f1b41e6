// Stand-in for androidx.core.graphics.drawable.IconCompat (AndroidX Core): the renamed members the app calls
// (type a, platform icon b, factory b(int), resource id c()).
package androidx.core.graphics.drawable;

public class IconCompat {

    /** Icon type: -1 unknown, 2 resource. */
    public int a = -1;
    /** The platform icon when the type is unknown. */
    public Object b;
    private int resId;

    /** Icon from a drawable resource. */
    public static IconCompat b(int resId) {
        IconCompat icon = new IconCompat();
        icon.a = 2;
        icon.resId = resId;
        return icon;
    }

    /** Resource id of a resource icon. */
    public int c() {
        if (a != 2) {
            throw new IllegalStateException("called getResId() on " + this);
        }
        return resId;
    }
}
