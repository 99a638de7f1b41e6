package androidx.appcompat.widget;

/** String helpers. */
public final class n2_2 {
    public static String l(StringBuilder builder, int value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
