/*
 * Declares, only as abstract methods, the operations a provider implements. These are decoding
 * certificates from base64 or a byte range, listing devices, finding a device or user certificate
 * by device id and PIN, and handing out worker objects for enveloped data, attached, detached and
 * multi-step signed data, time stamps, hashing and random numbers. Apart from init, each method
 * returns data or a worker object, and the caller then drives that object through its own
 * interface.
 */
package net.belrerix.pki.global;

import java.util.List;

import net.belrerix.pki.PkiException;

/**
 * PKI门面: certificates, signing, verifying, envelopes, time stamps, hashes and random numbers
 * from one provider, set up by init with a JSON configuration.
 */
public abstract class Pki {

	public abstract void init(String jsonConf) throws PkiException;

	public abstract X509Certificate decodeCert(String base64Cert) throws PkiException;

	/**
	 * Reads the certificate from length bytes of data starting at offset, not from the whole
	 * array.
	 */
	public abstract X509Certificate decodeCert(byte[] data, int offset, int length) throws PkiException;

	public abstract List<Device> getAllDevice() throws PkiException;

	/**
	 * The PIN is passed in together with the device id.
	 */
	public abstract Device getDevice(String deviceId, String pin) throws PkiException;

	/**
	 * @param certType 1 encryption, 2 signing
	 */
	public abstract X509Certificate getUserCert(int certType, String deviceId, String pin) throws PkiException;

	public abstract boolean isKeyInserted();

	public abstract IEnvelopedDataDecrypt getEnvelopedDataDecryptObject() throws PkiException;

	/**
	 * Unlike the overload without arguments, this one is given the certificate to use.
	 */
	public abstract IEnvelopedDataDecrypt getEnvelopedDataDecryptObject(X509Certificate cert) throws PkiException;

	public abstract IEnvelopedDataEncrypt getEnvelopedDataEncryptObject() throws PkiException;

	public abstract IEnvelopedDataMultiStepDecrypt getEnvelopedDataMultiStepDecryptObject() throws PkiException;

	/**
	 * Unlike the overload without arguments, this one is given the certificate to use.
	 */
	public abstract IEnvelopedDataMultiStepDecrypt getEnvelopedDataMultiStepDecryptObject(X509Certificate cert)
			throws PkiException;

	public abstract IEnvelopedDataMultiStepEncrypt getEnvelopedDataMultiStepEncryptObject() throws PkiException;

	public abstract IGenerateRandom getGenerateRandomObject() throws PkiException;

	public abstract IGetTimeStamp getGetTimeStampObject() throws PkiException;

	/**
	 * @param hashAlgorithm the hash OID
	 */
	public abstract IHash getHashObject(String hashAlgorithm) throws PkiException;

	/**
	 * Each signing factory takes the certificate to sign with, while the matching verify factories
	 * take no certificate.
	 */
	public abstract ISignedDataDetachedSign getSignedDataDetachedSignObject(X509Certificate cert) throws PkiException;

	public abstract ISignedDataDetachedVerify getSignedDataDetachedVerifyObject() throws PkiException;

	public abstract ISignedDataMultiStepSign getSignedDataMultiStepSignObject(X509Certificate cert)
			throws PkiException;

	public abstract ISignedDataMultiStepVerify getSignedDataMultiStepVerifyObject() throws PkiException;

	public abstract ISignedDataSign getSignedDataSignObject(X509Certificate cert) throws PkiException;

	public abstract ISignedDataVerify getSignedDataVerifyObject() throws PkiException;

	public abstract IVerifyTimeStamp getVerifyTimeStampObject() throws PkiException;

	/**
	 * These two tests declare no PkiException and answer with a boolean for the given byte range.
	 */
	public abstract boolean isSignedData(byte[] data, int offset, int length);

	public abstract boolean isDetachedSignedData(byte[] data, int offset, int length);
}
