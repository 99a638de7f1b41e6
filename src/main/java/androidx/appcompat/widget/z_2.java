package androidx.appcompat.widget;

/**
 * Top-up packet builder: c holds [type u16, length u16, fields...]; k writes the total length
 * into bytes 2-3.
 */
public final class z_2 {
    public final int a;
    public Object c;

    public z_2(int type) {
        this.a = type;
        h();
    }

    public void h() {
        c = new byte[]{(byte) (a >> 8), (byte) a, 0, 0};
    }

    private void put(int tag, byte[] value) {
        byte[] old = (byte[]) c;
        byte[] out = new byte[old.length + 4 + value.length];
        System.arraycopy(old, 0, out, 0, old.length);
        out[old.length] = (byte) (tag >> 8);
        out[old.length + 1] = (byte) tag;
        out[old.length + 2] = (byte) (value.length >> 8);
        out[old.length + 3] = (byte) value.length;
        System.arraycopy(value, 0, out, old.length + 4, value.length);
        c = out;
    }

    public void c(int tag, String value) {
        put(tag, value.getBytes());
    }

    public void b(int tag, int value) {
        put(tag, new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    public static byte[] k(byte[] packet) {
        byte[] out = packet.clone();
        out[2] = (byte) (out.length >> 8);
        out[3] = (byte) out.length;
        return out;
    }

    public static int l(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
