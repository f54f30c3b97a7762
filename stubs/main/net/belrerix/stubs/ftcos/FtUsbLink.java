// Stand-in part: the USB side of an emulated FT COS OTG token: messages in 64-byte bulk packets with a 6-byte header, answered by the FT COS emulator.
package net.belrerix.stubs.ftcos;

import java.util.ArrayDeque;
import java.util.Deque;

import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.usb.BulkFunction;

/**
 * Each packet carries the message's total length, the chunk's offset and the chunk's length (two
 * bytes each, big-endian), then up to 58 bytes of the message. A command message is an APDU; the
 * answer (data and status word) goes back the same way. Attaching the link powers the card on.
 */
public final class FtUsbLink implements BulkFunction {
    private static final int PACKET = 64, HEADER = 6;
    private final FtCos cos;
    private final Deque<byte[]> replies = new ArrayDeque<byte[]>();
    private byte[] message;
    private int received;

    public FtUsbLink(SoftToken token) {
        cos = FtCos.of(token);
        cos.reset();
    }

    @Override
    public synchronized void out(byte[] buf, int off, int len) {
        if (len < HEADER) {
            return;
        }
        int total = u16(buf, off), offset = u16(buf, off + 2), chunk = u16(buf, off + 4);
        if (offset == 0) {
            replies.clear();
            message = new byte[total];
            received = 0;
        }
        if (message == null || offset != received || chunk > len - HEADER || offset + chunk > message.length) {
            message = null;
            return;
        }
        System.arraycopy(buf, off + HEADER, message, offset, chunk);
        received += chunk;
        if (received == message.length) {
            byte[] answer = cos.transmit(message);
            message = null;
            for (int at = 0; at < answer.length; at += PACKET - HEADER) {
                int n = Math.min(PACKET - HEADER, answer.length - at);
                byte[] p = new byte[PACKET];
                put16(p, 0, answer.length);
                put16(p, 2, at);
                put16(p, 4, n);
                System.arraycopy(answer, at, p, HEADER, n);
                replies.add(p);
            }
        }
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

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
    }

    private static void put16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }
}
