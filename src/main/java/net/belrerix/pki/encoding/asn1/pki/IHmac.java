/*
 * Returns a keyed digest of data from off for length bytes, using key and the hashAlg name.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public interface IHmac
{
    public byte[] hmac(String hashAlg, byte[] key, byte[] data, int off, int length) throws PkiException;
}
