/*
 * Declares keyunwrap, which takes bytes in and returns bytes out under kuk and an algorithm
 * identifier.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.UnsupportedException;

public interface IKeyUnwrap
{
	public byte[] keyunwrap(AlgorithmIdentifier param, byte[] kuk, byte[] in) throws UnsupportedException;
}
