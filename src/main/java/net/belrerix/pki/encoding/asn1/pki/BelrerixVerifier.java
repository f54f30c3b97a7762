/*
 * Verifies signatures by turning a signature AlgorithmIdentifier OID into a numeric algorithm
 * code, importing the public key into a device, and driving a Signature object. Calls go init,
 * then any number of update calls, then verify(byte[]); the five-argument verify chains those
 * three. The Signature in signObj lives only from init until the next verify(byte[]), init or
 * free, so each check needs its own init. The verifier owns its device and releases it in free.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RsaPssParam;
import net.belrerix.pki.Signature;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Sequence;

/**
 * PublicKey 验证操作
 */
public final class BelrerixVerifier implements Freeable, MultiStepVerifible,
	Verifible {

    /**
     * Null until init succeeds and again after each verify(byte[]); update and verify(byte[])
     * reject a null value with "init first".
     */
    private Signature signObj = null;
    private Device device;

    /**
     * 使用 pseudo device 的构造方法
     * 
     * @throws PkiException
     */
    public BelrerixVerifier() throws PkiException {
	device = Device.getPseudoDevice();
	// A null from the pseudo device lookup becomes a PkiException, so device is never null once
	// construction returns.
	if (device == null)
	    throw new PkiException("get software device fail");
    }

    /**
     * 使用已有的 device 的构造方法
     * 
     * @param device
     *            device
     * @throws PkiException
     */
    public BelrerixVerifier(Device device) throws PkiException {
	// The device is duplicated so that free() releases this verifier's copy rather than the
	// caller's device.
	this.device = device.dup();
	if (this.device == null)
	    throw new PkiException("device dup fail");
    }

    /**
     * Maps a hash OID to an MGF1 code by exact string comparison, returning -1 for anything else;
     * a null oid throws NullPointerException. For example, the .2.7 arc gives 8, while .2.4 gives
     * 2, ahead of .2.1 at 3.
     */
    static int getMGF1AlgoFromHashAlgo(String oid) {
	if (oid.equals("1.3.14.3.2.26"))
	    return 1;
	else if (oid.equals("2.16.840.1.101.3.4.2.4"))
	    return 2;
	else if (oid.equals("2.16.840.1.101.3.4.2.1"))
	    return 3;
	else if (oid.equals("2.16.840.1.101.3.4.2.2"))
	    return 4;
	else if (oid.equals("2.16.840.1.101.3.4.2.3"))
	    return 5;
	else if (oid.equals("2.16.840.1.101.3.4.2.5"))
	    return 6;
	else if (oid.equals("2.16.840.1.101.3.4.2.6"))
	    return 7;
	else if (oid.equals("2.16.840.1.101.3.4.2.7"))
	    return 8;
	else if (oid.equals("2.16.840.1.101.3.4.2.8"))
	    return 9;
	else if (oid.equals("2.16.840.1.101.3.4.2.9"))
	    return 10;
	else if (oid.equals("2.16.840.1.101.3.4.2.10"))
	    return 11;
	else
	    return -1;
    }

    /**
     * Maps a signature OID to the numeric code passed to Signature, or -1 so init can reject it.
     * Two OIDs share code 18 and two share 25. Code 22 is the one init treats as needing RSA-PSS
     * parameters.
     */
    static int getBelrerixSignAlgorithm(String oid) {
	if (oid.equals("1.2.840.113549.1.1.5"))
	    return 2;
	else if (oid.equals("1.2.156.10197.1.501"))
	    return 25;
	else if (oid.equals("1.2.840.113549.1.1.4"))
	    return 1;
	else if (oid.equals("1.2.840.113549.1.1.14"))
	    return 3;
	else if (oid.equals("1.2.840.113549.1.1.11"))
	    return 4;
	else if (oid.equals("1.2.840.113549.1.1.12"))
	    return 5;
	else if (oid.equals("1.2.840.113549.1.1.13"))
	    return 6;
	else if (oid.equals("1.2.156.10197.1.504"))
	    return 31;
	else if (oid.equals("1.2.840.113549.1.1.15"))
	    return 34;
	else if (oid.equals("1.2.840.113549.1.1.16"))
	    return 35;
	else if (oid.equals("1.2.840.113549.1.1.10"))
	    return 22;
	else if (oid.equals("1.2.840.10040.4.3"))
	    return 13;
	else if (oid.equals("2.16.840.1.101.3.4.3.1"))
	    return 14;
	else if (oid.equals("2.16.840.1.101.3.4.3.2"))
	    return 15;
	else if (oid.equals("1.2.840.10045.4.1"))
	    return 16;
	else if (oid.equals("1.2.840.10045.4.3.1"))
	    return 17;
	else if (oid.equals("1.2.840.10045.4.3.2")
		|| oid.equals("1.2.156.11235.1.1.1"))
	    return 18;
	else if (oid.equals("1.2.840.10045.4.3.3"))
	    return 19;
	else if (oid.equals("1.2.840.10045.4.3.4"))
	    return 20;
	else if (oid.equals("1.2.156.10197.1.301.1"))
	    return 25;
	else if (oid.equals("2.16.840.1.101.3.4.3.13"))
	    return 36;
	else if (oid.equals("2.16.840.1.101.3.4.3.14"))
	    return 37;
	else if (oid.equals("2.16.840.1.101.3.4.3.15"))
	    return 38;
	else if (oid.equals("2.16.840.1.101.3.4.3.16"))
	    return 39;
	else if (oid.equals("2.16.840.1.101.3.4.3.9"))
	    return 40;
	else if (oid.equals("2.16.840.1.101.3.4.3.10"))
	    return 41;
	else if (oid.equals("2.16.840.1.101.3.4.3.11"))
	    return 42;
	else if (oid.equals("2.16.840.1.101.3.4.3.12"))
	    return 43;
	return -1;
    }

    /**
     * Builds an RsaPssParam from the parameters of a PSS AlgorithmIdentifier. The parameter must
     * be present and be a SEQUENCE, and both the message hash and the MGF1 hash must map to known
     * codes. Any failure throws PkiException, and the salt length is passed on as decoded.
     */
    static RsaPssParam toRSAPSSParam(AlgorithmIdentifier algoId)
	    throws PkiException {
	if (!algoId.hasParam())
	    throw new PkiException("pss no param");
	ASN1Object obj = algoId.getParam();
	if (!(obj instanceof Sequence))
	    throw new PkiException("bad pss param encode,not sequence");
	RSASSAPSSParams p = new RSASSAPSSParams((Sequence) obj);
	int hashAlgo = BelrerixHasher
		.getBelrerixHashAlgorithm(p.getHashAlgorithm().getOid());
	if (hashAlgo < 0)
	    throw new PkiException("unknown hash algo");
	int mgf1Algo = getMGF1AlgoFromHashAlgo(p.getMgf1HashAlgorithm()
		.getOid());
	if (mgf1Algo < 0)
	    throw new PkiException("unknown mgf1 algo");
	int saltLength = p.getSaltLength();
	// A trailer field of 2, for example, throws here even when both hash OIDs were recognised.
	if (p.getTrailerField() != 1)
	    throw new PkiException("bad trailerField");
	return new RsaPssParam(hashAlgo, mgf1Algo, saltLength);
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.belrerix.pki.Freeable#free()
     */
    @Override
    public void free() {
	// signObj can still be set if init ran without a finished verify(byte[]). The device is freed
	// unconditionally, so the verifier must not be used afterwards.
	if (signObj != null) {
	    signObj.free();
	}
	device.free();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.belrerix.pki.encoding.asn1.pki.MultiStepVerifible#init(net.belrerix.pki.encoding
     * .asn1.pki.PublicKey,
     * net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier)
     */
    @Override
    public void init(PublicKey pubKey, AlgorithmIdentifier sigAlgo)
	    throws PkiException {
	// Releasing any earlier Signature lets init run again after an abandoned or failed check
	// without leaking it.
	if (signObj != null) {
	    signObj.free();
	    signObj = null;
	}
	String sigOid = sigAlgo.getOid();
	int belrerixSigAlgo = getBelrerixSignAlgorithm(sigOid);
	if (belrerixSigAlgo < 0)
	    throw new PkiException("unknown signature algorithm " + sigOid);

	net.belrerix.pki.PublicKey p = null;

	try {
	    // The key is re-encoded as DER SubjectPublicKeyInfo bytes, because the device import takes
	    // the encoded structure.
	    byte[] b = pubKey.toSubjectPublicKeyInfo().getASN1Object()
		    .encode();
	    p = device.importSubjectPublicKeyInfo(b);
	    if (p == null) {
		throw new PkiException("importSubjectPublicKeyInfo fail");
	    }
	    // Code 22 also needs the PSS parameters from the AlgorithmIdentifier; every other code
	    // builds the Signature from the code alone.
	    if (belrerixSigAlgo == 22) {
		RsaPssParam param = toRSAPSSParam(sigAlgo);
		signObj = new Signature(param, p);
	    } else {
		signObj = new Signature(belrerixSigAlgo, p);
	    }
	} finally {
	    // The imported key handle is freed on every path, including when toRSAPSSParam or the
	    // Signature constructor throws.
	    if (p != null)
		p.free();
	}

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.belrerix.pki.encoding.asn1.pki.MultiStepVerifible#update(byte[],int,int)
     */
    @Override
    public void update(byte[] data, int off, int len) throws PkiException {
	if (signObj == null)
	    throw new PkiException("init first");
	signObj.update(data, off, len);
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.belrerix.pki.encoding.asn1.pki.Verifible#verify(net.belrerix.pki.
     * encoding.asn1.pki.PublicKey,
     * net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier, byte[], int, int,
     * byte[])
     */
    @Override
    public boolean verify(PublicKey pubKey, AlgorithmIdentifier sigAlgo,
	    byte[] data, int off, int len, byte[] s) throws PkiException {

	// Re-running init frees any earlier Signature, so the result depends only on these arguments.
	init(pubKey, sigAlgo);
	update(data, off, len);
	return verify(s);
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.belrerix.pki.encoding.asn1.pki.MultiStepVerifible#verify(byte[])
     */
    @Override
    public boolean verify(byte[] sigValue) throws PkiException {
	if (signObj == null)
	    throw new PkiException("init first");

	// signObj is dropped after one check, so calling verify(byte[]) again without init throws
	// "init first". If signObj.verify throws, signObj stays set until the next init or free.
	boolean result = signObj.verify(sigValue);
	signObj.free();
	signObj = null;
	return result;
    }

}
