package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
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

    private static final java.util.concurrent.Executor executor = java.util.concurrent.Executors.newSingleThreadExecutor();

    /** Runs the task on the background worker thread. */
    public static void execute(Runnable task) {
        executor.execute(task);
    }

    /** Name of the contact with this number, or null. */
    public static String getContactName(Context context, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
