package android.support.v4.media.session;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** MQTT-shaped frames (SocketManager mode 0): a PUBLISH packet [0x30][remaining length][empty topic][payload]. */
public final class MqttPacket {

    /** Frames the content of ba in place; returns the framed length. */
    public static int frame(ByteArray ba) {
        int remaining = ba.length + 2;
        ByteArray head = new ByteArray(8);
        head.appendByte(0x30);
        do {
            int digit = remaining % 128;
            remaining /= 128;
            head.appendByte(remaining > 0 ? digit | 0x80 : digit);
        } while (remaining > 0);
        head.appendByte(0).appendByte(0);
        ba.prepend(head);
        return ba.length;
    }

    /** Reads one PUBLISH packet and puts its payload at buf[off..]; returns the payload length. */
    public static int read(InputStream in, byte[] buf, int off) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if ((data.readUnsignedByte() & 0xF0) != 0x30) {
            throw new EOFException("not a PUBLISH packet");
        }
        int remaining = 0;
        int digit;
        int shift = 0;
        do {
            digit = data.readUnsignedByte();
            remaining |= (digit & 0x7F) << shift;
            shift += 7;
        } while ((digit & 0x80) != 0);
        int topic = data.readUnsignedShort();
        data.skipBytes(topic);
        int len = remaining - 2 - topic;
        data.readFully(buf, off, len);
        return len;
    }
}
