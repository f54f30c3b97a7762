// Stand-in part: the USB side of an emulated HaiTai OTG token: XOR-checked frames in 64-byte bulk packets, answered by the HaiTai COS emulator.
package net.belrerix.stubs.haitai;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.usb.BulkFunction;

/**
 * A command frame is A1, a big-endian length (APDU + 1), the APDU and the XOR of the APDU; a reply
 * frame is A1, a big-endian length (reply + 1), the reply and the XOR of all bytes before it. A packet
 * starting A0 resets the card; it is answered by one empty A0 frame. Frames travel in 64-byte
 * zero-padded packets.
 */
public final class HaiTaiUsbLink implements BulkFunction {
    private static final int PACKET = 64;
    private final HaiTaiCos cos;
    private final Deque<byte[]> replies = new ArrayDeque<byte[]>();
    private ByteArrayOutputStream frame;
    private int expected;

    public HaiTaiUsbLink(SoftToken token) {
        cos = new HaiTaiCos(token);
    }

    @Override
    public synchronized void out(byte[] buf, int off, int len) {
        if (frame == null) {
            replies.clear();
            if (len > 0 && buf[off] == (byte) 0xA0) {
                cos.reset();
                reply(0xA0, new byte[0]);
                return;
            }
            if (len < 3 || buf[off] != (byte) 0xA1) {
                return;
            }
            expected = 3 + ((buf[off + 1] & 0xFF) << 8 | buf[off + 2] & 0xFF);
            frame = new ByteArrayOutputStream();
        }
        frame.write(buf, off, Math.min(len, expected - frame.size()));
        if (frame.size() < expected) {
            return;
        }
        byte[] f = frame.toByteArray();
        frame = null;
        byte[] apdu = Arrays.copyOfRange(f, 3, f.length - 1);
        reply(0xA1, xor(apdu, apdu.length) == f[f.length - 1] ? cos.transmit(apdu) : new byte[] {0x67, 0x00});
    }

    @Override
    public synchronized int in(byte[] buf, int off, int len) {
        byte[] p = replies.poll();
        if (p == null) {
            return -1;
        }
        int n = Math.min(len, p.length);
        System.arraycopy(p, 0, buf, off, n);
        return n;
    }

    private void reply(int flag, byte[] data) {
        byte[] f = new byte[data.length + 4];
        f[0] = (byte) flag;
        f[1] = (byte) ((data.length + 1) >> 8);
        f[2] = (byte) (data.length + 1);
        System.arraycopy(data, 0, f, 3, data.length);
        f[f.length - 1] = xor(f, f.length - 1);
        for (int pos = 0; pos < f.length; pos += PACKET) {
            replies.add(Arrays.copyOf(Arrays.copyOfRange(f, pos, Math.min(f.length, pos + PACKET)), PACKET));
        }
    }

    private static byte xor(byte[] b, int n) {
        byte x = 0;
        for (int i = 0; i < n; i++) {
            x ^= b[i];
        }
        return x;
    }
}
