/*
 * Moves byte messages to and from a USB token over a pair of bulk endpoints, splitting each
 * message into 64-byte packets that start with a 6-byte header and joining incoming packets back
 * into one array. send writes the chunks to epOut, while receiveMessage and receive read from epIn
 * until the total length named in the first header is filled. OTGTransmitApdu pairs one send with
 * one receiveMessage. OTGSend sends, discards one reply, copies the next reply into the caller's
 * buffer and returns two of its bytes as a status value. free closes the shared connection.
 */
package net.belrerix.pki.ft3000gm.otg;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public class OtgCosToken {
	private UsbEndpoint epIn = null;
	private UsbEndpoint epOut = null;
	private UsbDeviceConnection usbDeviceConnection = null;

	// packet header: total length, offset, chunk length (each 2 bytes, big-endian)
	private byte[] header = new byte[6];

	public OtgCosToken(UsbDeviceConnection con, UsbEndpoint epIn, UsbEndpoint epOut) {
		usbDeviceConnection = con;
		this.epIn = epIn;
		this.epOut = epOut;
	}

	private final int receive(byte[] data_buffer, Integer data_buffer_length, int timeout) {
		byte[] buffer = new byte[64];

		int result = usbDeviceConnection.bulkTransfer(epIn, buffer, buffer.length, timeout);

		if (result < 0) {
			return result;
		}

		int offset = 0;

		// The first packet's first two bytes give the whole message length, read big-endian, and a
		// zero total is rejected before anything is allocated.
		int totalLen = (buffer[0] << 8 & 0xff00) | (buffer[1] & 0xff);

		if (totalLen <= 0) {
			return -1;
		}

		byte[] data = new byte[totalLen];

		int good_data_len = (buffer[4] << 8 & 0xff00) | (buffer[5] & 0xff);

		if (!isValidChunk(good_data_len, offset, totalLen, buffer.length)) {
			return -1;
		}

		System.arraycopy(buffer, 6, data, offset, good_data_len);

		offset += good_data_len;

		while (offset < totalLen) {
			result = usbDeviceConnection.bulkTransfer(epIn, buffer, buffer.length, timeout);

			if (result < 0) {
				return result;
			}

			good_data_len = (buffer[4] << 8 & 0xff00) | (buffer[5] & 0xff);

			// A zero-length chunk after the first is rejected, so the loop cannot keep reading
			// packets without moving the offset forward.
			if (good_data_len <= 0 || !isValidChunk(good_data_len, offset, totalLen, buffer.length)) {
				return -1;
			}

			System.arraycopy(buffer, 6, data, offset, good_data_len);

			offset += good_data_len;
		}

		// This check runs only after every packet is read, so a buffer that is too small still
		// drains the whole message from the endpoint before -1 is returned.
		if (data_buffer_length < totalLen || data_buffer == null || data_buffer.length < totalLen) {
			return -1;
		}

		data_buffer_length = Integer.valueOf(totalLen);

		System.arraycopy(data, 0, data_buffer, 0, totalLen);

		return totalLen;
	}

	private final byte[] receiveMessage(int timeout) {
		byte[] buffer = new byte[64];
		byte[] data;

		int offset = 0;
		int result = usbDeviceConnection.bulkTransfer(epIn, buffer, buffer.length, timeout);

		if (result < 0) {
			return null;
		}

		int totalLen = (buffer[0] << 8 & 0xff00) | (buffer[1] & 0xff);

		if (totalLen <= 0) {
			return null;
		}

		data = new byte[totalLen];

		int good_data_len = (buffer[4] << 8 & 0xff00) | (buffer[5] & 0xff);

		if (!isValidChunk(good_data_len, offset, totalLen, buffer.length)) {
			return null;
		}

		System.arraycopy(buffer, 6, data, offset, good_data_len);

		offset += good_data_len;

		while (offset < totalLen) {
			result = usbDeviceConnection.bulkTransfer(epIn, buffer, buffer.length, timeout);

			if (result < 0) {
				return null;
			}

			good_data_len = (buffer[4] << 8 & 0xff00) | (buffer[5] & 0xff);

			if (good_data_len <= 0 || !isValidChunk(good_data_len, offset, totalLen, buffer.length)) {
				return null;
			}

			System.arraycopy(buffer, 6, data, offset, good_data_len);

			offset += good_data_len;
		}

		return data;
	}

	/**
	 * A chunk fits if it is not negative, fits in the 58 payload bytes after the header, and does
	 * not run past the total; for example, a total of 130 at offset 116 allows at most 14 bytes.
	 */
	private static boolean isValidChunk(int chunkLen, int offset, int totalLen, int packetLen) {
		return chunkLen >= 0 && chunkLen <= packetLen - 6 && chunkLen <= totalLen - offset;
	}

	private final int send(byte[] data_buffer) {
		int state;

		int offset = 0;
		final int max_data = 64 - 6;
		// For example, 130 bytes gives group 2 and remainder 14, so three packets carry offsets 0,
		// 58 and 116 with chunk lengths 58, 58 and 14, and each packet goes out as the full 64
		// bytes.
		final int group = data_buffer.length / max_data;
		final int remainder = data_buffer.length % max_data;
		header[0] = (byte) ((data_buffer.length >> 8) & 0xff);
		header[1] = (byte) ((data_buffer.length) & 0xff);

		byte buffer[] = new byte[64];

		for (int i = 0; i < group; i++) {
			header[2] = (byte) ((offset >> 8) & 0xff);
			header[3] = (byte) ((offset) & 0xff);
			header[4] = (byte) 0x00;
			header[5] = (byte) max_data;

			System.arraycopy(header, 0, buffer, 0, header.length);

			System.arraycopy(data_buffer, offset, buffer, header.length, max_data);

			offset += max_data;

			state = usbDeviceConnection.bulkTransfer(epOut, buffer, buffer.length, 5000);

			if (state < 0) {
				return state;
			}
		}

		if (remainder > 0) {
			header[2] = (byte) ((offset >> 8) & 0xff);
			header[3] = (byte) ((offset) & 0xff);
			header[4] = (byte) ((remainder >> 8) & 0xff);
			header[5] = (byte) ((remainder) & 0xff);

			System.arraycopy(header, 0, buffer, 0, header.length);

			System.arraycopy(data_buffer, offset, buffer, header.length, remainder);

			state = usbDeviceConnection.bulkTransfer(epOut, buffer, buffer.length, 5000);
			if (state < 0) {
				return state;
			}
		}

		return 0;
	}

	public int OTGSend(byte[] snd, byte[] rcv, int pos, int timeout) {
		int l = 0;
		byte[] sw = new byte[2];

		if (timeout == 0) {
			timeout = 5000;
		}

		if (rcv == null || pos == 0) {
			return -1;
		}

		if (send(snd) != 0) {
			return -1;
		}

		// The first reply after a send is read with a fixed 2000 ms timeout and thrown away, so
		// only the second reply reaches rcv.
		receiveMessage(2000);

		// The 2048 passed here caps the accepted message length, and a longer reply or a too-short
		// rcv gives -1.
		l = receive(rcv, Integer.valueOf(2048), timeout);

		if (l < 0) {
			return l;
		} else {
			// The two bytes just before index pos are combined big-endian into a value from 0 to
			// 0xFFFF, so bytes 0x90 and 0x00 give 0x9000.
			sw[0] = rcv[pos - 2];
			sw[1] = rcv[pos - 2 + 1];
			l = 0x0000ffff & (sw[0] << 8 & 0xff00 | sw[1] & 0x00ff);

			return l;
		}
	}

	public byte[] OTGTransmitApdu(byte[] snd, int timeout) {
		if (timeout == 0) {
			timeout = 5000;
		}

		// Returns null if sending fails, or if any packet read fails or breaks the length checks.
		if (send(snd) != 0) {
			return null;
		}

		return receiveMessage(timeout);
	}

	public void free() {
		if (usbDeviceConnection != null) {
			usbDeviceConnection.close();
		}
	}
}
