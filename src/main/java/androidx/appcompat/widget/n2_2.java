package androidx.appcompat.widget;

import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.DialerUtils;

/** App helper (renamed by the build tool). */
public final class n2_2 {
    /** A random value from base to base+range-1. */
    public static int b(int range, int base) {
        return base + DialerUtils.randomInt() % range;
    }

    /** Whether the provisioned signalling extension is ext. */
    public static boolean t(String ext) {
        return StunProvider.getStunInfo2().getCurrentSignalingExtension().equals(ext);
    }

    /** separator + number. */
    public static String g(int number, String separator) {
        return separator + number;
    }

    public static String l(StringBuilder builder, int value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
