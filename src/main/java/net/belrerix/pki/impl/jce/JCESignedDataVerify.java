/*
 * Verifies an attached CMS SignedData against the constraints in a SignedDataVerifyInfo and
 * returns the encapsulated content. verify parses the bytes into the signedData field and checks
 * each SignerInfo's signature, using the certificates collected by addCert as candidates. It then
 * applies the per-signer algorithm and signing-certificate attribute rules through the static
 * match helpers, verifies the first signer's signature time stamp, and checks the certificate
 * validity periods. getSignCert, getSignerCount and attachSignatureTimeStamp read the signedData
 * left by the last verify call, so they only give results once verify has run. tsaTime is shared
 * by the time-stamp getter and attachSignatureTimeStamp.
 */
package net.belrerix.pki.impl.jce;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.Unknown;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.ESSCertIDv2;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignerInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.SigningCertificateV2;
import net.belrerix.pki.global.ISignedDataVerify;

public class JCESignedDataVerify implements ISignedDataVerify
{
	private JCEPki pki;
	private SignedData signedData;
	/**
	 * Extra certificates added through addCert; verify passes them as candidates to each signer's
	 * signature check.
	 */
	private ArrayList<X509Certificate> certs;
	private SignedDataVerifyInfo info;
	/**
	 * Time of the first signer's signature time stamp, set by verify or attachSignatureTimeStamp;
	 * checkValidity treats null as the current time.
	 */
	private Date tsaTime;
	
	JCESignedDataVerify(JCEPki pki, SignedDataVerifyInfo info)
	{
		certs = new ArrayList<X509Certificate>();
		tsaTime = null;
		this.info = info;		
		this.pki = pki;
	}
	
	/**
	 * Checks that the signer certificates cover an instant. The first signer's certificate is
	 * tested at the given time, or at the current time when that is null. Certificates of signers
	 * 1 onward are always tested against the current time. Example: with two signers and a time
	 * stamp from last month, signer 0 must have been valid last month and signer 1 must be valid
	 * now.
	 */
	private void checkValidity(Date time) throws PkiException
	{
		Date x = new Date();
		if (time == null) {
			time = x;
		}
		
		int c = signedData.getSignerInfoCount();
		if (!isInValidity(signedData.getSignCert(0), time)) {
			throw new PkiException("sign cert not in validity");
		}
		
		for (int i = 1; i < c; ++i) {
			if (!isInValidity(signedData.getSignCert(i), x)) {
				throw new PkiException("sign cert not in validity");
			}
		}
	}
	
	// Maps a digest algorithm OID to the library's hash algorithm id, -1 if unknown
	static int getCryptoHashAlgo(AlgorithmIdentifier hashAlgo)
	{
		String oid = hashAlgo.getOid();
		if (oid.equals("1.3.14.3.2.26")) {
			return 8192;
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.4")) {
			return 12288;
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.1")) {
			return 16384;
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.2")) {
			return 20480;
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.3")) {
			return 24576;
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.5")) {
			return 32768;
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.6")) {
			return 36864;
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.7")) {
			return 40960;
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.8")) {
			return 45056;
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.9")) {
			return 49152;
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.10")) {
			return 53248;
		}
		else if (oid.equals("1.2.156.10197.1.401")) {
			return 28672;
		}
		// Any OID not listed gives -1, which matchSigningCertHashAlgo rejects.
		return -1;
	}
	
	/**
	 * Finds the first signed attribute of the tested type and requires its value set to hold
	 * exactly one element. It turns an undecoded Unknown element into a SigningCertificateV2 and
	 * maps the hash algorithm of the first ESSCertIDv2 through getCryptoHashAlgo. It returns -1
	 * when there are no signed attributes, no such attribute, a value set of another size, or an
	 * element that is neither Unknown nor Sequence.
	 */
	static int getSigningCertV2HashAlgo(SignerInfo signerInfo) throws PkiException
	{
		Attributes signAttr = signerInfo.getSignedAttrs();
		if (signAttr == null) {
			return -1;
		}
		for (int i = 0; i < signAttr.size(); ++i) {
			Attribute attr = signAttr.get(i);
			if (attr.getType().equals("1.2.840.113549.1.9.16.2.47")) {
				SetOf a = attr.getValue();
				if (a.size() != 1) {
					return -1;
				}
				ASN1Object value = a.get(0);
				if (value instanceof Unknown) {
					// An element decoded without a known type arrives as Unknown and is reparsed
					// with the registered SigningCertificateV2 type, so the Sequence cast below
					// holds.
					value = ((Unknown)value)
							.to(ASN1TypeManager.getInstance().get("SigningCertificateV2"));
				}
				else if (!(value instanceof Sequence)) {
					return -1;
				}
				
				SigningCertificateV2 a2 = new SigningCertificateV2((Sequence)value);
				ESSCertIDv2 certID = a2.getCerts().get(0);				
				return getCryptoHashAlgo(certID.getHashAlgorithm());
			}
		}
		return -1;
	}
	
	/**
	 * True when any signed attribute has the v1 signing-certificate type; a signer without signed
	 * attributes gives false, as in the v2 variant below.
	 */
	static boolean hasSigningCertAttribute(
			SignerInfo signerInfo) throws PkiException
	{
		Attributes signAttr = signerInfo.getSignedAttrs();
		if (signAttr == null) {
			return false;
		}
		for (int i = 0; i < signAttr.size(); ++i) {
			Attribute attr = signAttr.get(i);
			if (attr.getType().equals("1.2.840.113549.1.9.16.2.12")) {
				return true;
			}
		}
		return false;
	}
	
	static boolean hasSigningCertAttributeV2(
			SignerInfo signerInfo) throws PkiException
	{
		Attributes signAttr = signerInfo.getSignedAttrs();
		if (signAttr == null) {
			return false;
		}
		for (int i = 0; i < signAttr.size(); ++i) {
			Attribute attr = signAttr.get(i);
			if (attr.getType().equals("1.2.840.113549.1.9.16.2.47")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Inclusive on both ends: a date equal to notBefore or notAfter counts as within validity.
	 */
	private boolean isInValidity(X509Certificate cert, Date date) throws PkiException
	{
		return !(date.before(cert.getNotBefore()) || date.after(cert.getNotAfter()));
	}
	
	/**
	 * An algorithm that JCEPki.getCryptoSignatureAlgo cannot map (-1) never matches, even if -1
	 * appears in the allowed list.
	 */
	static boolean matchSignatureAlgo(AlgorithmIdentifier signatureAlgo, int[] variety)
	{
		int signAlgo = JCEPki.getCryptoSignatureAlgo(signatureAlgo);
		if (signAlgo == -1) {
			return false;
		}
		for (int i = 0; i < variety.length; ++i) {
			if (variety[i] == signAlgo) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Throws on the first violation of the policy in info. A null or empty acceptableAlgos skips
	 * the algorithm check. hasSigningCertAttribute has three values. With null or true, the
	 * attributes are allowed, and when acceptableSigningCertHashAlgo is non-empty, each attribute
	 * present must use a listed hash. With false, neither attribute may be present. Only true also
	 * requires at least one of them.
	 */
	static void matchSignerInfo(
			SignerInfo signerInfo, SignedDataVerifyInfo info) throws PkiException
	{
		if ((info.acceptableAlgos != null) && (info.acceptableAlgos.length > 0)) {
			AlgorithmIdentifier algo = signerInfo.getTrueSignatureAlgorithm();
			if (!matchSignatureAlgo(algo, info.acceptableAlgos)) {
				throw new PkiException("unsupport sign algo " + algo.getOid());
			}
		}
		if ((info.hasSigningCertAttribute == null) || (info.hasSigningCertAttribute)) {
			if ((info.acceptableSigningCertHashAlgo != null) 
					&& (info.acceptableSigningCertHashAlgo.length > 0)) {
				if (hasSigningCertAttribute(signerInfo)) {
					// The v1 attribute is not parsed; it is checked as if its hash id were 8192,
					// the id getCryptoHashAlgo gives for the first OID in its table.
					if (!matchSigningCertHashAlgo(8192, info.acceptableSigningCertHashAlgo)) {
						throw new PkiException("signingcert attribute unacceptable");
					}
				}
				if (hasSigningCertAttributeV2(signerInfo)) {
					// An unreadable v2 attribute yields -1 and so always fails this check.
					if (!matchSigningCertHashAlgo(getSigningCertV2HashAlgo(signerInfo), 
							info.acceptableSigningCertHashAlgo)) {
						throw new PkiException("signingcertv2 attribute unacceptable");
					}
				}
			}
		}
		else {
			if (hasSigningCertAttribute(signerInfo)) {
				throw new PkiException("has signingcert attribute");
			}
			if (hasSigningCertAttributeV2(signerInfo)) {
				throw new PkiException("has signingcertv2 attribute");
			}
		}
		if ((info.hasSigningCertAttribute != null) && (info.hasSigningCertAttribute)) {
			if (!hasSigningCertAttribute(signerInfo) && !hasSigningCertAttributeV2(signerInfo)) {
				throw new PkiException("no signingcert attribute and signingcertv2 attribute");
			}
		}
	}
	
	/**
	 * -1 means an unknown algorithm and is rejected before the scan, so a -1 entry in hashAlgos
	 * cannot accept it.
	 */
	static boolean matchSigningCertHashAlgo(int signingCertHashAlgo, int[] hashAlgos)
	{
		if (signingCertHashAlgo == -1) {
			return false;
		}
		
		for (int i = 0; i < hashAlgos.length; ++i) {
			if (hashAlgos[i] == signingCertHashAlgo) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The certificate is re-encoded into the ASN.1 certificate type. verify iterates this list
	 * when it runs, so only certificates added before that call are used.
	 */
	public void addCert(net.belrerix.pki.global.X509Certificate signCert) throws PkiException
	{
		certs.add(new X509Certificate(signCert.derEncode()));		
	}
	
	/**
	 * Adds a signature time stamp to the parsed SignedData through the detached-sign helper and
	 * records its time. It returns the structure re-encoded with or without the ContentInfo
	 * wrapping, as parsed.
	 */
	public byte[] attachSignatureTimeStamp() throws PkiException
	{
		if (signedData == null) {
			throw new PkiException("must verify first");
		}
		tsaTime = JCESignedDataDetachedSign.attachSignatureTimeStamp(pki, signedData);
		return signedData.encode(signedData.isContentInfo());
	}
	
	public net.belrerix.pki.global.X509Certificate getSignCert() throws PkiException
	{
		if (signedData == null) {
			return null;
		}
		// The first signer's certificate as resolved by SignedData; null both before verify and
		// when none was found.
		X509Certificate x = signedData.getSignCert(0);
		if (x == null) {
			return null;
		}
		return new JCEX509Certificate(pki, x.derEncode());		
	}
	
	public Date getSignatureTimeStampTime()
	{
		return tsaTime;
	}
	
	int getSignerCount()
	{
		// -1 signals that verify has not run; JCEVerifyTimeStamp requires this count to be exactly
		// 1.
		if (signedData == null) {
			return -1;
		}
		return signedData.getSignerInfoCount();		
	}
	
	/**
	 * The order matters: signatures are checked before the policy rules, the time stamp is read
	 * after both, and checkValidity needs that time stamp. Every failure throws PkiException, but
	 * signedData already holds the parsed input, so the getters still see it after a failed call.
	 */
	public byte[] verify(byte[] signedDataBytes, int offset, int len) throws PkiException
	{
		signedData = new SignedData(signedDataBytes, offset, len);
		if (signedData.isDetached()) {
			throw new PkiException("signeddata is detached");
		}
		
		int signerInfoNum = signedData.getSignerInfoCount();
		if (signerInfoNum == 0) {
			throw new PkiException("no signerinfo");
		}
		
		// A null isContentInfo accepts both forms; otherwise the input's outer ContentInfo
		// wrapping must match the requested value.
		if (info.isContentInfo != null) {
			if (signedData.isContentInfo()) {
				if (!info.isContentInfo) {
					throw new PkiException("signeddata break contentinfo constraint");
				}
			}
			else {
				if (info.isContentInfo) {
					throw new PkiException("signeddata break contentinfo constraint");
				}
			}
		}
		
		// One hasher and one verifier are reused for all signers, and each signer gets a fresh
		// iterator over the added certificates.
		JCEHasher hasher = new JCEHasher();
		JCEVerifier verifier = new JCEVerifier();		
		for (int i = 0; i < signerInfoNum; ++i) {
			if (!signedData.verify(i, verifier, hasher, certs.iterator())) {
				throw new PkiException("verify signerinfo #" + i + " fail");
			}
		}
		
		ArrayList<SignerInfo> signerInfos = signedData.getSignerInfos();
		for (int i = 0; i < signerInfos.size(); ++i) {
			matchSignerInfo(signerInfos.get(i), info);
		}
		
		// Only the first SignerInfo's time stamp is examined.
		tsaTime = JCESignedDataDetachedVerify.verifySignatureTimeStamp(pki, 
				signedData.getSignerInfos().get(0));
		
		checkValidity(tsaTime);
		
		return signedData.getEncapContentInfo().getTbs();
	}
}
