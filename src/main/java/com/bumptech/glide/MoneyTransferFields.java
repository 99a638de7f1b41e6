package com.bumptech.glide;

import com.elvalio.itelmobiledialer.util.ByteArray;

import kotlin.reflect.ProtocolUtil;

/** Field helpers of the money-transfer protocol. */
public final class MoneyTransferFields {
    /** Appends one field: tag u16, length u16, value. */
    public static void appendField(String value, ByteArray packet, int tag) {
        byte[] bytes = value == null ? new byte[0] : value.getBytes();
        packet.appendByte(tag >> 8);
        packet.appendByte(tag);
        packet.appendByte(bytes.length >> 8);
        packet.appendByte(bytes.length);
        for (byte b : bytes) {
            packet.appendByte(b);
        }
    }

    /** The credential hash: MD5 of the joined values. */
    public static String credentialHash(String[] values) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            joined.append(value);
        }
        return ProtocolUtil.md5(joined.toString());
    }
}
