/*
 * Decrypts a key chosen by an identifier and reports the certificate it used.
 */
package net.belrerix.pki;

public interface DecryptKeyProvider {

	byte[] decrypt(int idType, byte[] id, int algorithm, Object param,
			byte[] encKey) throws PkiException;

	Certificate getDecryptCertificate() throws PkiException;
}
