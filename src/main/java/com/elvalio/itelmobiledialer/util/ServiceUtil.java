package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** The dialer service's shared state. */
public final class ServiceUtil {
    /** Forgets registration and provisioning, so the next start begins afresh. */
    public static void clearState() {
        SIPProvider.registered = false;
        SIPProvider.started = false;
        ByteUtils.stunLoaded = false;
    }
}
