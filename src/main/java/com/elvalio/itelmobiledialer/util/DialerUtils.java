package com.elvalio.itelmobiledialer.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/** Small helpers: random numbers, addresses, app files, permissions. */
public final class DialerUtils {
    private static final Random random = new Random();

    /** A random int from 0 to Integer.MAX_VALUE. */
    public static int randomInt() {
        return random.nextInt() & Integer.MAX_VALUE;
    }

    /** The 32-bit id of this installation, from the Android id. */
    public static long getClientId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? 0 : id.hashCode() & 0xFFFFFFFFL;
    }

    public static boolean canReadPhoneNumber(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canReadPhoneState(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Base64 of the UTF-8 text, for a value sent inside a ';'-separated report. */
    public static String encode(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** "a.b.c.d" of a big-endian IPv4 int. */
    public static String intToIp(int ip) {
        return ((ip >> 24) & 255) + "." + ((ip >> 16) & 255) + "." + ((ip >> 8) & 255) + "." + (ip & 255);
    }

    /** Reads the app file into buf; returns the bytes read, 0 when the file is missing. */
    public static int readFile(Context context, String name, byte[] buf) {
        int n = 0;
        try (FileInputStream in = context.openFileInput(name)) {
            int r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
            }
        } catch (Exception e) {
            return 0;
        }
        return n;
    }

    public static void writeFile(Context context, String name, byte[] data, int off, int len) {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data, off, len);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
