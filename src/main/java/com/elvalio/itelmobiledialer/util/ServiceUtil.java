package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Clears the registration state the service leaves behind when it exits. */
public class ServiceUtil {
    public static void release() {
        SIPProvider.registered = false;
        SIPProvider.balance = "";
        SIPProvider.currency = "";
    }
}
