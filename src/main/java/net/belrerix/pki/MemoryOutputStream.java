/*
 * Collects written bytes in a native buffer handle that the stream owns. toInputStream hands the
 * contents to a new MemoryInputStream and releases this stream's buffer.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.OutputStream;

@Deprecated
public class MemoryOutputStream extends OutputStream implements Freeable
{
	private long buffer = 0;
	
	public MemoryOutputStream() throws PkiException
	{
		buffer = Util.newBuffer();
		if (buffer == 0) {
			throw new PkiException("new buffer fail");			
		}
	}
	
	/**
	 * Adopts the given handle, which free() or close() will later release.
	 */
	MemoryOutputStream(long buffer)
	{
		this.buffer = buffer;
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
	
	@Override
	public void flush()
	{
	}
	
	public void free()
	{
		if (buffer != 0) {
			Util.freeBuffer(buffer);
			buffer = 0;
		}
	}
	
	public MemoryInputStream toInputStream() throws PkiException
	{
		// If this throws, the exception leaves before the free below, so this stream still owns
		// its buffer.
		MemoryInputStream mis = new MemoryInputStream(buffer);
		Util.freeBuffer(buffer);
		buffer = 0;
		return mis;
	}
	
	@Override
	public void write(int b) throws IOException
	{
		byte[] buf = new byte[1];
		int i = b & 0xff;
		if (i > 127) {
			buf[0] = (byte)i;
		} else {
			buf[0] = (byte)i;
		}
		write(buf, 0, 1);
	}

	@Override
	public void write(byte[] buf, int pos, int length) throws IOException
	{
		try {
			if (false)
				throw (PkiException) null; // writeDataToBuffer throws it from native code
			Util.writeDataToBuffer(buffer, buf, pos, length);
		} catch (PkiException e)
		{
			// Turns the native PkiException into the IOException that the OutputStream signature
			// allows.
			throw new IOException("writeDataToBuffer fail");
		}
	}

}
