package net.belrerix.pki.algorithm;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 hash (GB/T 32905), 32-byte digest. doFinal resets the object, so it can hash the next message.
 */
public final class SM3
{
	private final SM3Digest digest = new SM3Digest();

	public void update(byte[] data)
	{
		digest.update(data, 0, data.length);
	}

	public void update(byte[] data, int offset, int length)
	{
		digest.update(data, offset, length);
	}

	public byte[] doFinal()
	{
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	public static byte[] hash(byte[] data, int offset, int length)
	{
		SM3 sm3 = new SM3();
		sm3.update(data, offset, length);
		return sm3.doFinal();
	}
}
