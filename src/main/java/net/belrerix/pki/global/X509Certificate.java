package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo;

/**
 * 证书: one certificate of a Pki, with its subject and issuer items, its key and the objects that
 * use the key. A DN item or extension the certificate lacks gives null.
 */
public abstract class X509Certificate {

	/**
	 * @return the path from this certificate up to its root, this certificate first
	 */
	public abstract X509Certificate[] buildCertPath() throws PkiException;

	/**
	 * @param digestAlgorithm the hash OID
	 */
	public abstract byte[] computeThumbprint(String digestAlgorithm) throws PkiException;

	public abstract byte[] derEncode();

	public abstract X509Certificate dup() throws PkiException;

	public abstract String getC() throws PkiException;

	public abstract String[] getCN() throws PkiException;

	/**
	 * @return 0 end entity, 1 self-signed, 3 CA, 4 time-stamping, 5 OCSP signing, 10 server
	 */
	public abstract int getCertClass();

	public abstract String[] getDNS() throws PkiException;

	/**
	 * @return the device that holds the private key
	 */
	public abstract Device getDevice() throws PkiException;

	public abstract String[] getEmail() throws PkiException;

	public abstract String[] getExtKeyUsage() throws PkiException;

	public abstract String[] getIP() throws PkiException;

	public abstract String getIssuer() throws PkiException;

	public abstract String getIssuerC() throws PkiException;

	public abstract String[] getIssuerCN() throws PkiException;

	public abstract String getIssuerL() throws PkiException;

	public abstract String getIssuerO() throws PkiException;

	public abstract String[] getIssuerOU() throws PkiException;

	public abstract String getIssuerST() throws PkiException;

	/**
	 * @return the key usage bits, bit 0 digitalSignature
	 */
	public abstract int getKeyUsage();

	public abstract String getL() throws PkiException;

	public abstract String getO() throws PkiException;

	public abstract String[] getOU() throws PkiException;

	/**
	 * Opens the private key with the PIN; throws when it cannot be had.
	 */
	public abstract void getPrivateKey(String pin) throws PkiException;

	public abstract int getPublicKeyBits();

	/**
	 * @return 1 RSA, 2 SM2, 3 P-256, 4 P-384, 5 P-521, 10 P-224, -1 other
	 */
	public abstract int getPublicKeyType();

	/**
	 * @return the revocation found by the last verify; throws when there is none
	 */
	public abstract RevokeInfo getRevokeInfo() throws PkiException;

	public abstract String getST() throws PkiException;

	public abstract String getSerialNumber() throws PkiException;

	public abstract String getStringExtension(String oid) throws PkiException;

	public abstract String getSubject() throws PkiException;

	public abstract byte[] getSubjectPublicKeyIdentifier() throws PkiException;

	public abstract String getUPN() throws PkiException;

	public abstract Date getValidityEnd() throws PkiException;

	public abstract Date getValidityStart() throws PkiException;

	public abstract IPrivateKeyDecrypt newPrivateKeyDecryptObject() throws PkiException;

	public abstract IPublicKeyEncrypt newPublicKeyEncryptObject() throws PkiException;

	public abstract ISign newSignObject() throws PkiException;

	public abstract IVerify newVerifyObject() throws PkiException;

	public abstract String pemEncode();

	/**
	 * Verifies the certificate path.
	 * 
	 * @param validityType 1 check revocation, 2 online, 16 by OCSP, 32 by CRL (Certificate.STATUS_VERIFY_FLAG_*)
	 * @return 1 not revoked, 0 revoked, -1 undetermined
	 */
	public abstract int verify(int validityType) throws PkiException;
}
