/*
 * Exposes the library's own SM3 digest as an IHash by delegating update and doFinal to one wrapped
 * instance.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.global.IHash;

public final class SM3 implements IHash
{
	private net.belrerix.pki.algorithm.SM3 sm3;

	SM3()
	{
		sm3 = new net.belrerix.pki.algorithm.SM3();
	}
	
	public byte[] doFinal()
	{
		return sm3.doFinal();
	}

	public void update(byte[] data, int offset, int length)
	{
		sm3.update(data, offset, length);
	}
}
