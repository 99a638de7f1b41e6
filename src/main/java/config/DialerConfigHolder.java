package config;

/** Network types: the STUN_INFO_ file suffix of a server type. */
public final class DialerConfigHolder {
    private static final int[] NETWORK_TYPES = {0, 1, 2, 3, 4, 5, 6, 7};

    /** The network type a server type stands for; 0 (the default network) for any other value. */
    public static int indexOf(int serverType) {
        for (int i = 0; i < NETWORK_TYPES.length; i++) {
            if (NETWORK_TYPES[i] == serverType) {
                return i;
            }
        }
        return 0;
    }
}
