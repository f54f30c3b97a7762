/*
 * Decrypts a byte range of data using the algorithm named by algoParam.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public interface PrivateKeyDecrypter {
    byte[] decrypt(AlgorithmIdentifier algoParam, byte[] data, int dataOffset, int dataLen)
            throws PkiException;
}
