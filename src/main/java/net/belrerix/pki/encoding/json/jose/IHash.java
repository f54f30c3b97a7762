package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

/**
 * 摘要实现: algo is SHA1, SHA256, SHA384, SHA512 or SM3.
 */
public interface IHash {
	byte[] hash(String algo, byte[] data, int off, int len) throws PkiException;
}
