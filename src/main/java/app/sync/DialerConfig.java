package app.sync;

import config.DialerConfigHolder;

/** Dialer configuration values provisioning reads. */
public class DialerConfig {
    /** SIM identifiers to report instead of the device's, when set. */
    public static String simInfoOverride;

    /** The network type this customization uses (the STUN_INFO_ file suffix). */
    public static int getNetworkType(int customizationId) {
        return DialerConfigHolder.indexOf(customizationId);
    }
}
