/*
 * Declares keywrap, which takes the same arguments as keyunwrap and returns bytes.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.UnsupportedException;

public interface IKeyWrap
{
	public byte[] keywrap(AlgorithmIdentifier param, byte[] kuk, byte[] in) throws UnsupportedException;
}
