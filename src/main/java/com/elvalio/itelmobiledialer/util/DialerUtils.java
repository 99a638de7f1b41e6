package com.elvalio.itelmobiledialer.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

/** Small helpers: random numbers, addresses, app files, permissions. */
public final class DialerUtils {
    private static final Random random = new Random();

    /** The first len bytes as hex, for logs. */
    public static String bytesToString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02x", data[i]));
        }
        return sb.toString();
    }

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

    /** Digits of the number with a leading + kept; null when no digit is left or it is the user's own number. */
    public static String normalizeNumber(String number, String userName) {
        String digits = number == null ? "" : (number.trim().startsWith("+") ? "+" : "") + number.replaceAll("\\D", "");
        return digits.replace("+", "").isEmpty() || digits.equals(userName) ? null : digits;
    }

    public static String getLocalIpAddress() {
        try {
            for (java.net.NetworkInterface nif : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                for (java.net.InetAddress address : java.util.Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof java.net.Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            logging.AppLog.error(e);
        }
        return "127.0.0.1";
    }

    /** Fills numberList with the phone's contact numbers and lets the user pick one; the pick goes to listener. */
    public static void showNumberPicker(Activity activity, List numberList, DialogInterface.OnClickListener listener) {
        numberList.clear();
        try (Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                numberList.add(cursor.getString(0));
            }
        }
        new AlertDialog.Builder(activity).setTitle(com.sndana.k23432.R.string.phone_number)
                .setItems((CharSequence[]) numberList.toArray(new CharSequence[0]), listener)
                .show();
    }
}
