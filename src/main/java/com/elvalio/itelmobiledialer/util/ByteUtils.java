package com.elvalio.itelmobiledialer.util;

import android.util.Base64;

/** Packet helpers and the provisioning-loaded flag. */
public final class ByteUtils {
    public static volatile boolean stunLoaded;

    public static void onStunLoaded() {
        stunLoaded = true;
    }

    /** Base64-decodes buf[off..off+len) in place, from off; returns the decoded length. */
    public static int decode(byte[] buf, int off, int len) {
        byte[] d = Base64.decode(new String(buf, off, len, java.nio.charset.StandardCharsets.US_ASCII), Base64.DEFAULT);
        System.arraycopy(d, 0, buf, off, d.length);
        return d.length;
    }

    /** Base64-encodes buf[off..off+len) in place, from off; returns the encoded length. */
    public static int encode(byte[] buf, int off, int len) {
        byte[] e = Base64.encode(buf, off, len, Base64.NO_WRAP);
        System.arraycopy(e, 0, buf, off, e.length);
        return e.length;
    }
}
