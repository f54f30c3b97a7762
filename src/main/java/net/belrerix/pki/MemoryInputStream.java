/*
 * Reads bytes from a native buffer handle that the stream owns. The buffer is made by duplicating
 * or wrapping native memory, or by copying another InputStream in 8192-byte chunks. close() and
 * free() release it once and zero the handle.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;

@Deprecated
public class MemoryInputStream extends InputStream implements Freeable
{
	private long buffer = 0;
	
	public MemoryInputStream(long data) throws PkiException
	{
		buffer = Util.dupBuffer(data);
		if (buffer == 0) {
			throw new PkiException("dupBuffer fail");			
		}
	}
	
	MemoryInputStream(long buffer, int length) throws PkiException
	{
		this.buffer = Util.createBuffer(buffer, length);
		if (this.buffer == 0) {
			throw new PkiException("create buffer fail");			
		}
	}
	
	public MemoryInputStream(InputStream is) throws IOException, PkiException {
		if (is instanceof MemoryInputStream) {
			MemoryInputStream mis = (MemoryInputStream) is;
			buffer = Util.dupBuffer(mis.buffer());
			if (buffer == 0) {
				throw new PkiException("dupBuffer fail");			
			}
		} else {
			byte[] buf = new byte[8192];
			buffer = Util.newBuffer();
			if (buffer == 0) {
				throw new PkiException("alloc buffer fail");
			}
			try {
				// Java rejects a catch clause for a checked exception that the try body cannot
				// throw. writeDataToBuffer raises PkiException from native code without declaring
				// it, so this unreachable throw makes the catch below legal.
				if (false)
					throw (PkiException) null; // writeDataToBuffer throws it from native code
				for (;;) {
					int nread = is.read(buf);
					if (nread == -1) {
						break;
					}
					Util.writeDataToBuffer(buffer, buf, 0, nread);
				}
			} catch (PkiException e) {
				// Frees the partly filled buffer before rethrowing, so a failed copy does not
				// leave it allocated.
				Util.freeBuffer(buffer);
				throw e;
			} catch (IOException e) {
				Util.freeBuffer(buffer);
				throw e;
			}
		}
	}
	
	@Override
	public int available()
	{
		return Util.getAvailableLengthFromBuffer(buffer);
	}
	
	public long buffer()
	{
		return buffer;
	}
	
	@Override
	public void close()
	{
		free();
	}
	
	public void free()
	{
		if (buffer != 0) {
			Util.freeBuffer(buffer);
			buffer = 0;
		}
	}
	
	@Override
	public boolean markSupported()
	{
		return false;
	}
	
	@Override
	public int read()
	{
		byte[] buf = new byte[1];
		if (Util.readDataFromBuffer(buffer, buf, 0, 1) == -1) {
			return -1;
		}
		// Masking maps the signed byte to 0..255, e.g. byte -1 becomes 255, which keeps -1 free as
		// the end-of-stream marker.
		return buf[0] & 0xff;
	}

	@Override
	public int read(byte[] buf, int pos, int length)
	{
		if (length < 0) {
			throw new IndexOutOfBoundsException();
		}
		return Util.readDataFromBuffer(buffer, buf, pos, length);
	}

	@Override
	public long skip(long n)
	{
		if (n == 0) {
			return 0;
		}
		// Counts of Integer.MAX_VALUE or more, or Integer.MIN_VALUE or less, skip nothing and
		// return 0, so the int cast below never wraps.
		if (n >= 0x7f_ff_ff_ff) {
			return 0;
		}
		if (n <= -0x80_00_00_00) {
			return 0;
		}
		return Util.skipLengthFromBuffer(buffer, (int)n);
	}

}
