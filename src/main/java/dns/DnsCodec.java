package dns;

import com.elvalio.itelmobiledialer.signalling.StunProvider;

import java.io.ByteArrayOutputStream;

/** DNS-shaped transport: the payload carried in a DNS reply's answer records. */
public final class DnsCodec {
    /** The signalling transport kind; SIPProvider sets 4 for TCP signalling, whose manager then keeps two EF receivers. */
    public static volatile int mode;

    /** Whether provisioning has named a signalling protocol to send to. */
    public static boolean isReady() {
        return StunProvider.getStunInfo2().getCurrentSignalingProtocol() != null;
    }

    /** The TXT data of the answers of the DNS reply in data, or null when data is no DNS reply. */
    public static byte[] stripDnsHeaders(String marker, String key, byte[] data) {
        try {
            if ((data[2] & 0x80) == 0) {
                return null;
            }
            int questions = ((data[4] & 255) << 8) | (data[5] & 255);
            int answers = ((data[6] & 255) << 8) | (data[7] & 255);
            int pos = 12;
            for (int i = 0; i < questions; i++) {
                pos = skipName(data, pos) + 4;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < answers; i++) {
                pos = skipName(data, pos) + 8;
                int end = pos + 2 + (((data[pos] & 255) << 8) | (data[pos + 1] & 255));
                for (pos += 2; pos < end; pos += 1 + (data[pos] & 255)) {
                    out.write(data, pos + 1, data[pos] & 255);
                }
            }
            return answers == 0 ? null : out.toByteArray();
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static int skipName(byte[] data, int pos) {
        while (data[pos] != 0) {
            if ((data[pos] & 0xC0) == 0xC0) {
                return pos + 2;
            }
            pos += 1 + (data[pos] & 255);
        }
        return pos + 1;
    }
}
