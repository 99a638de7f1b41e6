/*
 * Builds and reads the length-prefixed packets of the money-transfer and top-up protocols over a
 * plain Socket. A request starts with a two-byte type and two zero bytes, and send fills those
 * zero bytes with the packet length before writing. Login and charges requests carry the id, a
 * hash of the shared nonce with the id and pin, and the nonce itself, so nonce must hold the login
 * reply's value before they are sent. Replies are walked as tag/length/value entries by
 * parseCountries using readShort, and activeSims lists one SimInfo per active subscription.
 */
package kotlin.reflect;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.appcompat.widget.TlvPacket;

import app.moneytransfer.CountryOption;

import com.bumptech.glide.MoneyTransferFields;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import logging.AppLog;
import sim.SimInfo;

/**
 * Helpers of the money-transfer and top-up protocols: nonces, reads, slices, requests and hashes.
 */
public final class ProtocolUtil {
    // Nonce sent with requests (from the login reply) and the one the charges reply hands back.
    public static String nonce = "";
    public static String chargesNonce = "";

    public static int readShort(byte[] data, int offset) {
        // Big-endian unsigned 16-bit read: the bytes 0x01, 0x07 give 263. It reads data[offset +
        // 1], so offset must be at most data.length - 2.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static byte[] slice(byte[] data, int offset, int length) {
        byte[] out = new byte[length];
        // arraycopy throws IndexOutOfBoundsException when offset + length runs past the end of
        // data.
        System.arraycopy(data, offset, out, 0, length);
        return out;
    }

    /** Countries carried as tag 775 (u16 code, then the name) in a reply. */
    public static ArrayList parseCountries(byte[] data) {
        ArrayList countries = new ArrayList();
        // Bytes 2-3 hold the reply's total length. Entries start after the 4-byte header, and the
        // walk stops at that total or at the end of the array, whichever comes first.
        int total = readShort(data, 2);
        int i = 4;
        // Each entry needs 4 header bytes, so a truncated header ends the walk.
        while (i + 4 <= total && i + 4 <= data.length) {
            int tag = readShort(data, i);
            int len = readShort(data, i + 2);
            i += 4;
            // A length that runs past the data ends the walk instead of reading out of range.
            if (len > data.length - i) {
                break;
            }
            // Entries with other tags, and tag 775 entries shorter than the 2-byte code, are
            // skipped by len. Example: tag 775, len 5, value 0x00 0x58 'A' 'B' 'C' gives code 88
            // and name "ABC". The name is decoded with the platform default charset.
            if (tag == 775 && len >= 2) {
                countries.add(country(readShort(data, i), new String(data, i + 2, len - 2)));
            }
            i += len;
        }
        return countries;
    }

    // A kotlin.* class is shared by every class loader of a test sandbox, so the app's
    // CountryOption is made through the calling thread's loader.
    private static Object country(int code, String name) {
        try {
            Class<?> type = Thread.currentThread().getContextClassLoader().loadClass(CountryOption.class.getName());
            // The class needs a public no-argument constructor and public code and name fields.
            // Any reflective failure becomes an IllegalStateException, which parseCountries does
            // not catch.
            Object country = type.newInstance();
            type.getField("code").setInt(country, code);
            type.getField("name").set(country, name);
            return country;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // %032x pads the 128-bit digest to 32 lowercase hex digits, keeping the leading zeros
            // that BigInteger would drop.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void write(Socket socket, byte[] bytes) {
        try {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        } catch (Exception e) {
            // A failed write is only logged, so callers get no sign that the packet was not sent.
            AppLog.logger.error("while writing socket closed!!");
        }
    }

    private static void send(Socket socket, ByteArray packet) {
        // packet.length is written big-endian into bytes 2 and 3, so 300 becomes 0x01 then 0x2C.
        // Lengths above 65535 lose their high bits.
        packet.arr[2] = (byte) ((packet.length >> 8) & 0xFF);
        packet.arr[3] = (byte) (packet.length & 0xFF);
        write(socket, packet.getBytes());
    }

    private static ByteArray start(int type) {
        ByteArray packet = new ByteArray();
        // The type goes big-endian into bytes 0-1. Bytes 2-3 are zero placeholders that send
        // overwrites with the length.
        packet.appendByte(type >> 8);
        packet.appendByte(type & 0xFF);
        packet.appendByte(0);
        packet.appendByte(0);
        return packet;
    }

    /** Login (1154): dialer id and the hash of nonce, id and pin. */
    public static void sendLogin(Socket socket, String id, String pin) {
        ByteArray packet = start(1154);
        MoneyTransferFields.appendField(id, packet, 769);
        MoneyTransferFields.appendField(MoneyTransferFields.credentialHash(new String[]{nonce, id, pin}), packet, 770);
        MoneyTransferFields.appendField(nonce, packet, 1153);
        send(socket, packet);
    }

    /** Charges request (1158) for a transfer. */
    public static void sendChargesRequest(Socket socket, String id, String pin, String countryCode, String transactionType, String accountType, String amount, String notificationNumber) {
        ByteArray packet = start(1158);
        MoneyTransferFields.appendField(id, packet, 769);
        MoneyTransferFields.appendField(MoneyTransferFields.credentialHash(new String[]{nonce, id, pin}), packet, 770);
        MoneyTransferFields.appendField(nonce, packet, 1153);
        MoneyTransferFields.appendField(countryCode, packet, 799);
        MoneyTransferFields.appendField(transactionType, packet, 1100);
        MoneyTransferFields.appendField(accountType, packet, 611);
        MoneyTransferFields.appendField(amount, packet, 774);
        MoneyTransferFields.appendField(notificationNumber, packet, 810);
        send(socket, packet);
    }

    /** Top-up logout (272). */
    public static void sendTopUpLogout(Socket socket, String user, String hash) {
        TlvPacket packet = new TlvPacket(272);
        packet.reset();
        packet.putString(769, user);
        packet.putString(770, hash);
        // This request is framed by TlvPacket.withLength rather than by send.
        write(socket, TlvPacket.withLength(packet.bytes));
    }

    /** The active SIMs; needs READ_PHONE_STATE. */
    public static ArrayList activeSims(Context context) {
        ArrayList<SimInfo> list = new ArrayList<>();
        // getActiveSubscriptionInfoList may return null when no subscription is active. The null
        // check then leaves the list empty.
        List<SubscriptionInfo> subs = context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
        if (subs != null) {
            for (SubscriptionInfo info : subs) {
                // Every listed SIM gets status 1, so status 0 never appears in this list.
                list.add(new SimInfo(1, info.getIccId()));
            }
        }
        return list;
    }
}
