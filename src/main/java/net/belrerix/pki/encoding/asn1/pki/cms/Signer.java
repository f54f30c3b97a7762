/*
 * Builds one CMS SignerInfo from a signing certificate and a Signable key. The caller first calls
 * setSignatureAlgorithm, then the optional attribute setters, the timestamp URLs and the HTTP,
 * verify and random-number implementations. sign then hashes the content, collects the signed
 * attributes, encodes them and passes that encoding to the Signable; when no signed attributes are
 * needed it passes the content itself. The setSignatureValue overloads instead take a signature
 * produced elsewhere. toSignerInfo assembles the result, and it requests a signature timestamp
 * over the stored signature when a URL is set.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.Time;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.tsp.HttpGetTimeStamp;
import net.belrerix.pki.PkiException;

public final class Signer {

	private X509Certificate cert = null;
	private Signable signer = null;
	/**
	 * The algorithm from setSignatureAlgorithm, handed unchanged to Signable.sign; sign and both
	 * setSignatureValue overloads throw while it is null.
	 */
	private AlgorithmIdentifier trueSignAlgo;

	/**
	 * Chooses how SignerIdentifier names the certificate and, through getVersion, whether the
	 * SignerInfo version is 1 or 3.
	 */
	private int signerIdType = SignerIdentifier.ISSUER_SN_TYPE;

	// 签署属性
	private ArrayList<Attribute> signedAttributes = new ArrayList<Attribute>();

	// 包含SignedAttributes域
	private boolean useSignedAttributes = false;

	/**
	 * Signature bytes from the last sign call; toUnsignedAttributes requests the signature
	 * timestamp over exactly these bytes.
	 */
	private byte[] signature;

	// 非签署属性
	private ArrayList<Attribute> unsignedAttributes = new ArrayList<Attribute>();

	// 以下为签名算法
	private AlgorithmIdentifier hashAlgo;
	/**
	 * hashAlgo and signAlgo are derived by setSignatureAlgorithm, and toSignerInfo overwrites
	 * signAlgo with a fixed SM2 identifier when isSM2 is true.
	 */
	private AlgorithmIdentifier signAlgo;

	// 以下为签名时需要的接口
	private IHttp http = null;
	/**
	 * Each of these optional implementations is forwarded to HttpGetTimeStamp only when non-null.
	 */
	private Verifible verifier;
	private SecureRandomGenerator randGenerator;

	// 以下为内容时间戳相关变量
	private String contentTimeStampUrl = null;
	private AlgorithmIdentifier contentTimeStampHashAlgo = null;
	/**
	 * Filled from the timestamp response by addContentTimeStampAttribute and null until a content
	 * timestamp is obtained.
	 */
	private Date contentTimeStampTime = null;
	private X509Certificate contentTimeStampCert = null;

	// 以下为签名时间戳相关变量
	private String signatureTimeStampUrl = null;
	private AlgorithmIdentifier signatureTimeStampHashAlgo = null;
	/**
	 * Filled by toUnsignedAttributes once a signature timestamp has been fetched.
	 */
	private Date signatureTimeStampTime = null;
	private X509Certificate signatureTimeStampCert = null;

	/**
	 * When true, sign appends an algorithm protection attribute, and hasSignedAttribute also
	 * returns true.
	 */
	private boolean useCMSAlgorithmProtection = false;

	/**
	 * Leaves cert and signer null and skips the key-usage and validity checks that the other
	 * constructor performs.
	 */
	public Signer() {
	}

	/**
	 * Rejects a certificate that fails isSignCert or that isInValidity reports as outside its
	 * validity period; nothing is stored in that case.
	 */
	public Signer(X509Certificate signCert, Signable signer)
			throws PkiException {
		if (isSignCert(signCert) == false)
			throw new PkiException("not sign cert");
		if (signCert.isInValidity() == false)
			throw new PkiException("cert is not in validity");

		this.cert = signCert;
		this.signer = signer;
	}

	private void addCMSAlgorithmProtectionAttribute() throws PkiException {
		// Built from the current hashAlgo and signAlgo, so setSignatureAlgorithm must have run
		// first.
		CMSAlgorithmProtection att = CMSAlgorithmProtection
				.newSignAlgorithmProtection(this.hashAlgo, this.signAlgo);
		Attribute attCMSAlgorithmProtection = new Attribute(
				"1.2.840.113549.1.9.52", att.getASN1Object());
		this.addSignedAttribute(attCMSAlgorithmProtection);
	}

	private void addContentTimeStampAttribute(Hashable hash, byte[] content)
			throws PkiException {
		// The timestamp is requested over the raw content bytes, not over the encoded signed
		// attributes.
		TimeStampRespInfo timeStampResp = this.getContentTimeStampToken(
				content, hash);
		Attribute attContentTimeStamp = new Attribute(
				"1.2.840.113549.1.9.16.2.20",
				timeStampResp.getTokenObject());
		this.addSignedAttribute(attContentTimeStamp);
		// Keeps the time and certificate returned by the time stamp authority so
		// getContentTimeStampTime and getContentTimeStampCert can report them.
		this.contentTimeStampTime = timeStampResp.getTime();
		this.contentTimeStampCert = timeStampResp.getCert();
	}

	private void addContentTypeAttribute(String oidContentType)
			throws ASN1Exception {
		Attribute attContentType = new Attribute(
				"1.2.840.113549.1.9.3",
				new ObjectIdentifier(oidContentType));
		this.addSignedAttribute(attContentType);
	}

	private void addMessageDigestAttribute(byte[] message) throws ASN1Exception {
		Attribute attMessageDigest = new Attribute(
				"1.2.840.113549.1.9.4", new OctetString(message));
		this.addSignedAttribute(attMessageDigest);
	}

	private void deleteSignedAttribute(String oidAttribute) {
		// Walks backwards so that removing index i does not shift entries still to be visited;
		// every attribute of the given type is removed, not only the first.
		for (int i = this.signedAttributes.size() - 1; i >= 0; i--) {
			Attribute att = this.signedAttributes.get(i);
			if (att.getType().equals(oidAttribute))
				this.signedAttributes.remove(i);
		}
	}

	private TimeStampRespInfo getContentTimeStampToken(byte[] content,
			Hashable hash) throws PkiException {
		// A null unsigned attribute is passed, so no extra attribute is attached to the content
		// timestamp token.
		TimeStampRespInfo resp = Signer.getTimeStampToken(
				this.contentTimeStampUrl, this.contentTimeStampHashAlgo,
				content, this.http, hash, this.verifier, this.randGenerator,
				null);
		return resp;
	}

	private TimeStampRespInfo getSignatureTimeStampToken(Hashable hash)
			throws PkiException {
		// Timestamps this.signature, which sign stores before toSignerInfo calls this.
		TimeStampRespInfo resp = Signer.getTimeStampToken(
				this.signatureTimeStampUrl, this.signatureTimeStampHashAlgo,
				this.signature, this.http, hash, this.verifier,
				this.randGenerator, null);
		return resp;
	}

	static TimeStampRespInfo getTimeStampToken(String tsUrl,
			AlgorithmIdentifier hashAlgo, byte[] content, IHttp http,
			Hashable hash, Verifible verifier,
			SecureRandomGenerator randGenerator, Attribute unSignedAtt)
			throws PkiException {
		// Passes null as the hash value, so the private overload hands content to setData rather
		// than a precomputed hash.
		TimeStampRespInfo tsToken = Signer.getTimeStampToken(tsUrl, hashAlgo,
				null, content, http, hash, verifier, randGenerator, unSignedAtt);
		return tsToken;
	}

	private static TimeStampRespInfo getTimeStampToken(String tsUrl,
			AlgorithmIdentifier hashAlgo, byte[] hashValue, byte[] content,
			IHttp http, Hashable hash, Verifible verifier,
			SecureRandomGenerator randGenerator, Attribute unSignedAtt)
			throws PkiException {
		HttpGetTimeStamp getTS = new HttpGetTimeStamp();
		// Each implementation is installed only when non-null; otherwise HttpGetTimeStamp keeps
		// its own setting.
		if (http != null)
			getTS.setHttpImplement(http);
		if (hash != null)
			getTS.setHashImplement(hash);
		if (verifier != null)
			getTS.setVerifyImplement(verifier);
		if (randGenerator != null)
			getTS.setSecureRandomGenerator(randGenerator);

		getTS.setHashAlgorithm(hashAlgo);

		// A precomputed hash value takes priority, and content is used only when hashValue is
		// null.
		if (hashValue != null)
			getTS.setHashValue(hashValue);
		else
			getTS.setData(content);
		Date time = getTS.getTimeStamp(tsUrl);

		// The extra unsigned attribute is attached after the timestamp request has been made and
		// before the token object is read.
		if (unSignedAtt != null)
			getTS.addUnsignedAttrs(unSignedAtt);
		ASN1Object tsTokenObject = getTS.getTimeStampTokenASN1Object();

		X509Certificate tsCert = getTS.getTimeStampCert();

		TimeStampRespInfo resp = new TimeStampRespInfo(time, tsTokenObject,
				tsCert);
		return resp;
	}

	static TimeStampRespInfo getTimeStampTokenByHashValue(String tsUrl,
			AlgorithmIdentifier hashAlgo, byte[] hashValue, IHttp http,
			Hashable hash, Verifible verifier,
			SecureRandomGenerator randGenerator, Attribute unSignedAtt)
			throws PkiException {
		// Passes null content, so only the supplied hash value reaches HttpGetTimeStamp.
		TimeStampRespInfo tsToken = Signer.getTimeStampToken(tsUrl, hashAlgo,
				hashValue, null, http, hash, verifier, randGenerator, unSignedAtt);
		return tsToken;
	}

	/**
	 * Returns true when there are no extensions or no key usage extension, true when any of bits
	 * 0, 1, 5 or 6 is set, and false if reading the extensions throws. Example: a key usage with
	 * only bit 2 set gives false, so the public constructor throws.
	 */
	private boolean isSignCert(X509Certificate cert) {
		try {
			Extensions extensions = cert.getExtensions();
			if (extensions == null)
				return true;
			Extension extension = extensions.get("2.5.29.15");
			if (extension == null)
				return true;
			NamedBitStringExtension bitString = (NamedBitStringExtension) extension
					.getExtensionObject();
			return bitString.isSet(0) || bitString.isSet(1)
					|| bitString.isSet(5) || bitString.isSet(6);
		} catch (PkiException e) {
			return false;
		}
	}

	private Attributes toAttributes(ArrayList<Attribute> attributes,
			boolean needFlag) {
		// An empty list yields null rather than an empty set; sign never passes an empty list,
		// because it always adds the message digest first.
		if (attributes.size() == 0)
			return null;

		Attributes atts = new Attributes(needFlag);
		for (int i = 0; i < attributes.size(); i++) {
			Attribute att = attributes.get(i);
			atts.add(att);
		}
		return atts;
	}

	private AlgorithmIdentifier toHashAlgorithm(
			AlgorithmIdentifier oidSignAlgorithm) throws PkiException {
		// Maps a signature algorithm identifier to the digest identifier it implies, and several
		// identifiers share each branch. Example: 1.2.840.113549.1.1.11 falls in the SHA-256
		// branch and returns 2.16.840.1.101.3.4.2.1. The MD5 and MD2 results carry an explicit
		// NULL parameter.
		String oidSignAlgorithmASN1 = oidSignAlgorithm.getOid();
		if (oidSignAlgorithmASN1.equals("1.2.840.113549.1.1.5")
				|| oidSignAlgorithmASN1.equals("1.2.840.10045.4.1")
				|| oidSignAlgorithmASN1.equals("1.2.840.10040.4.3")) {
			// SHA-1
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		} else if (oidSignAlgorithmASN1.equals("1.2.840.113549.1.1.4")) {
			// MD5
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.5");
		} else if (oidSignAlgorithmASN1.equals("1.2.840.113549.1.1.2")) {
			// MD2
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.2");
		} else if (oidSignAlgorithmASN1.equals("1.2.840.113549.1.1.14")
				|| oidSignAlgorithmASN1.equals("1.2.840.10045.4.3.1")
				|| oidSignAlgorithmASN1.equals("2.16.840.1.101.3.4.3.1")) {
			// SHA-224
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.4");
		} else if (oidSignAlgorithmASN1.equals("1.2.840.113549.1.1.11")
				|| oidSignAlgorithmASN1.equals("1.2.840.10045.4.3.2")
				|| oidSignAlgorithmASN1.equals("2.16.840.1.101.3.4.3.2")) {
			// SHA-256
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
		} else if (oidSignAlgorithmASN1.equals("1.2.840.113549.1.1.12")
				|| oidSignAlgorithmASN1.equals("1.2.840.10045.4.3.3")) {
			// SHA-384
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.2");
		} else if (oidSignAlgorithmASN1.equals("1.2.840.113549.1.1.13")
				|| oidSignAlgorithmASN1.equals("1.2.840.10045.4.3.4")) {
			// SHA-512
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.3");
		} else if (oidSignAlgorithmASN1.equals("1.2.156.10197.1.504")
				|| oidSignAlgorithmASN1.equals("1.2.156.10197.1.501")
				|| oidSignAlgorithmASN1.equals("1.2.156.10197.1.301.1")) {
			// SM3
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.2.156.10197.1.401");
		} else if (oidSignAlgorithmASN1.equals("1.2.840.113549.1.1.15")) {
			// SHA-512/224
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.5");
		} else if (oidSignAlgorithmASN1.equals("1.2.840.113549.1.1.16")) {
			// SHA-512/256
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.6");
		} else if (oidSignAlgorithmASN1.equals("2.16.840.1.101.3.4.3.13")
				|| oidSignAlgorithmASN1.equals("2.16.840.1.101.3.4.3.9")) {
			// SHA3-224
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.7");
		} else if (oidSignAlgorithmASN1.equals("2.16.840.1.101.3.4.3.14")
				|| oidSignAlgorithmASN1.equals("2.16.840.1.101.3.4.3.10")) {
			// SHA3-256
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.8");
		} else if (oidSignAlgorithmASN1.equals("2.16.840.1.101.3.4.3.15")
				|| oidSignAlgorithmASN1.equals("2.16.840.1.101.3.4.3.11")) {
			// SHA3-384
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.9");
		} else if (oidSignAlgorithmASN1.equals("2.16.840.1.101.3.4.3.16")
				|| oidSignAlgorithmASN1.equals("2.16.840.1.101.3.4.3.12")) {
			// SHA3-512
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.10");
		} else {
			// Any identifier not listed fails here, before setSignatureAlgorithm changes any
			// field.
			throw new PkiException("unknown sign algorithm");
		}
	}

	private AlgorithmIdentifier toSignAlgorithm(
			AlgorithmIdentifier oidSignAlgorithm) {
		// Only the three identifiers that toHashAlgorithm maps to SHA-1, MD5 and MD2 are replaced
		// by 1.2.840.113549.1.1.1 with a NULL parameter; every other identifier is recorded
		// exactly as given.
		String oidSignAlgorithmASN1 = oidSignAlgorithm.getOid();
		if (oidSignAlgorithmASN1.equals("1.2.840.113549.1.1.5")
				|| oidSignAlgorithmASN1.equals("1.2.840.113549.1.1.4")
				|| oidSignAlgorithmASN1.equals("1.2.840.113549.1.1.2")) {
			// rsaEncryption
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.1");
		} else {
			return oidSignAlgorithm;
		}
	}

	private SignerInfo toSignerInfo(boolean isSM2, Attributes signedAttributes,
			byte[] signature, Hashable hash) throws PkiException {
		// Reads signerIdType at this point, so setSignerIdType must be called before signing for
		// it to take effect.
		SignerIdentifier signId = new SignerIdentifier(this.signerIdType,
				this.cert);
		// The SM2 override writes the field itself, so later calls on this Signer keep the SM2
		// identifier.
		if (isSM2)
			this.signAlgo = AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.301.1");
		// Runs after the signature is known, so that a signature timestamp can be requested over
		// it.
		Attributes unSignedAtt = this.toUnsignedAttributes(hash);
		SignerInfo signerInfo = new SignerInfo(signId, this.hashAlgo,
				signedAttributes, this.signAlgo, signature, unSignedAtt);
		signerInfo.setSignCert(this.cert);
		return signerInfo;
	}

	private Attributes toUnsignedAttributes(Hashable hash) throws PkiException {
		Attributes unSignedAtt = new Attributes(false);
		if (this.signatureTimeStampUrl != null) {
			TimeStampRespInfo resp = this.getSignatureTimeStampToken(hash);
			Attribute attSignatureTimeStamp = new Attribute(
					"1.2.840.113549.1.9.16.2.14",
					resp.getTokenObject());
			// Inserted at index 0 of the instance list, ahead of attributes from
			// addUnsignedAttribute; it stays in that list after this call.
			unsignedAttributes.add(0, attSignatureTimeStamp);
			this.signatureTimeStampTime = resp.getTime();
			this.signatureTimeStampCert = resp.getCert();
		}

		for (int i = 0; i < this.unsignedAttributes.size(); i++) {
			Attribute att = this.unsignedAttributes.get(i);
			unSignedAtt.add(att);
		}

		// Returns null when there is nothing to add, so the SignerInfo carries no unsigned
		// attribute set.
		if (unSignedAtt.size() == 0)
			return null;

		return unSignedAtt;
	}

	/**
	 * Appends without checking for duplicates; the set* attribute methods remove an existing
	 * attribute of the same type first.
	 */
	public void addSignedAttribute(Attribute signedAttribute) {
		this.signedAttributes.add(signedAttribute);
	}

	public void addUnsignedAttribute(Attribute unSignedAttribute) {
		this.unsignedAttributes.add(unSignedAttribute);
	}

	public X509Certificate getCert() {
		return this.cert;
	}

	public X509Certificate getContentTimeStampCert() {
		return this.contentTimeStampCert;
	}

	public Date getContentTimeStampTime() {
		return this.contentTimeStampTime;
	}

	Signable getSignable() {
		return this.signer;
	}

	public X509Certificate getSignatureTimeStampCert() {
		return this.signatureTimeStampCert;
	}

	public Date getSignatureTimeStampTime() {
		return this.signatureTimeStampTime;
	}

	/**
	 * Prepares bytes for an external signer: it appends the content-type and message-digest
	 * attributes, with content used unchanged as the digest value, and returns the encoded signed
	 * attributes. It refuses content timestamps because this path never fetches one.
	 */
	public byte[] getSignedAttributesEncode(String oidContentType, byte[] content)
			throws PkiException {
		if (this.contentTimeStampUrl != null)
			throw new PkiException("unsupported content-time-stamp");
		this.addContentTypeAttribute(oidContentType);
		this.addMessageDigestAttribute(content);
		Attributes atts = this.toAttributes(this.signedAttributes, true);
		ASN1Object obj = atts.getASN1Object();
		return obj.encode();
	}

	AlgorithmIdentifier getTrueSignAlgo() {
		return this.trueSignAlgo;
	}

	/**
	 * Version 1 goes with the issuer-and-serial identifier, and 3 with any other identifier type.
	 */
	int getVersion() {
		if (this.signerIdType == SignerIdentifier.ISSUER_SN_TYPE)
			return 1;
		else
			return 3;
	}

	/**
	 * Decides whether sign signs encoded attributes or the raw content. It returns false only when
	 * no flag forces attributes, the list is empty, the content type is one of the two listed data
	 * types and no content timestamp is set. Example: 1.2.840.113549.1.7.1 on a fresh Signer gives
	 * false, while a null content type gives true.
	 */
	boolean hasSignedAttribute(String oidContentType) {
		if (this.useSignedAttributes)
			return true;

		if (this.useCMSAlgorithmProtection)
			return true;

		if (this.signedAttributes.size() > 0)
			return true;

		if (oidContentType == null)
			return true;

		if (!oidContentType.equals("1.2.840.113549.1.7.1")
				&& !oidContentType.equals("1.2.156.10197.6.1.4.2.1"))
			return true;

		if (this.contentTimeStampUrl != null)
			return true;

		return false;
	}

	boolean hasUnsignedAttributes() {
		// A configured timestamp URL counts even while the list is empty, because the attribute is
		// only added later in toUnsignedAttributes.
		if (this.signatureTimeStampUrl != null)
			return true;
		return this.unsignedAttributes.size() > 0;
	}

	public void setAdbeRevocationInfoArchival(
			AdbeRevocationInfoArchival adbeArchival) throws ASN1Exception {
		Attribute attAdbeRevocationInfoArchival = new Attribute(
				"1.2.840.113583.1.1.8", adbeArchival.getASN1Object());
		// Removing first keeps at most one attribute of this type, however often the setter runs.
		this.deleteSignedAttribute("1.2.840.113583.1.1.8");
		this.addSignedAttribute(attAdbeRevocationInfoArchival);
	}

	public void setContentTimeStampInfo(String contentTimeStampUrl,
			AlgorithmIdentifier hashAlgo) {
		// Only stored here; the request happens inside sign, and getSignedAttributesEncode throws
		// while a URL is set.
		this.contentTimeStampUrl = contentTimeStampUrl;
		this.contentTimeStampHashAlgo = hashAlgo;
	}

	public void setHttpImplement(IHttp http) {
		this.http = http;
	}

	public void setSecureRandomGenerator(SecureRandomGenerator randGenerator) {
		this.randGenerator = randGenerator;
	}

	public void setSignatureAlgorithm(AlgorithmIdentifier trueSignAlgo)
			throws PkiException {
		// hashAlgo is computed first, so an unknown identifier throws before any of the three
		// fields changes.
		this.hashAlgo = this.toHashAlgorithm(trueSignAlgo);
		this.signAlgo = this.toSignAlgorithm(trueSignAlgo);
		this.trueSignAlgo = trueSignAlgo;
	}

	public void setSignatureTimeStampInfo(String signatureTimeStampUrl,
			AlgorithmIdentifier hashAlgo) {
		this.signatureTimeStampUrl = signatureTimeStampUrl;
		this.signatureTimeStampHashAlgo = hashAlgo;
	}

	public SignerInfo setSignatureValue(String oidContentType,
			byte[] signAttributesHash, byte[] signatureValue)
			throws PkiException {
		// Same as the four-argument form with isSM2 false.
		return this.setSignatureValue(false, oidContentType,
				signAttributesHash, signatureValue);
	}

	public SignerInfo setSignatureValue(boolean isSM2, String oidContentType,
			byte[] signAttributesHash, byte[] signatureValue)
			throws PkiException {
		if (this.trueSignAlgo == null)
			throw new PkiException("no sign algorithm");

		// For SM2 the plain data content type is swapped for 1.2.156.10197.6.1.4.2.1, the same
		// swap that sign makes.
		if (isSM2 && oidContentType.equals("1.2.840.113549.1.7.1")) {
			oidContentType = "1.2.156.10197.6.1.4.2.1";
		}
		this.addContentTypeAttribute(oidContentType);
		// The supplied bytes become the message-digest value unchanged; no hashing happens here.
		this.addMessageDigestAttribute(signAttributesHash);

		Attributes signedAtt = this.toAttributes(this.signedAttributes, true);

		// A null Hashable goes on to any signature timestamp request, so HttpGetTimeStamp's own
		// hash implementation is used.
		return this.toSignerInfo(isSM2, signedAtt, signatureValue, null);
	}

	public SignerInfo setSignatureValue(boolean isSM2, byte[] signatureValue)
			throws PkiException {
		if (this.trueSignAlgo == null)
			throw new PkiException("no sign algorithm");

		// Builds a SignerInfo without signed attributes around a signature computed elsewhere.
		return this.toSignerInfo(isSM2, null, signatureValue, null);
	}

	public void setSignerIdType(int signerIdType) throws PkiException {
		// Only the two SignerIdentifier types are accepted; any other value throws and leaves the
		// current type unchanged.
		if (signerIdType != SignerIdentifier.ISSUER_SN_TYPE && signerIdType != SignerIdentifier.SUBJECT_KEYID_TYPE)
			throw new PkiException("bad SignerIdType: " + signerIdType);

		this.signerIdType = signerIdType;
	}

	public void setSigningCertificateAttribute(X509Certificate cert,
			Hashable hash, boolean isRemoveIssuer) throws PkiException {
		// Wraps a single ESSCertID for cert in a SigningCertificate with a null second argument,
		// then replaces any earlier attribute through the other overload.
		ESSCertID essCertID = new ESSCertID(cert, hash, isRemoveIssuer);
		ArrayList<ESSCertID> certs = new ArrayList<ESSCertID>();
		certs.add(essCertID);
		SigningCertificate sc = new SigningCertificate(certs, null);
		this.setSigningCertificateAttribute(sc);
	}

	public void setSigningCertificateAttribute(SigningCertificate sc)
			throws ASN1Exception {
		Attribute attSigningCertificate = new Attribute(
				"1.2.840.113549.1.9.16.2.12", sc.getASN1Object());
		this.deleteSignedAttribute("1.2.840.113549.1.9.16.2.12");
		this.addSignedAttribute(attSigningCertificate);
	}

	public void setSigningCertificateV2Attribute(
			AlgorithmIdentifier hashAlgo, X509Certificate cert,
			Hashable hash, boolean isRemoveIssuer)
			throws PkiException {
		// Like the first version but the certificate identifier uses the given hashAlgo, so the
		// digest can differ from the signature's hashAlgo.
		ESSCertIDv2 essCertIDv2 = new ESSCertIDv2(hashAlgo, cert, hash,
				isRemoveIssuer);
		ArrayList<ESSCertIDv2> certs = new ArrayList<ESSCertIDv2>();
		certs.add(essCertIDv2);
		SigningCertificateV2 scv2 = new SigningCertificateV2(certs, null);
		this.setSigningCertificateV2Attribute(scv2);
	}

	public void setSigningCertificateV2Attribute(SigningCertificateV2 scv2)
			throws ASN1Exception {
		Attribute attSigningCertificateV2 = new Attribute(
				"1.2.840.113549.1.9.16.2.47",
				scv2.getASN1Object());
		this.deleteSignedAttribute("1.2.840.113549.1.9.16.2.47");
		this.addSignedAttribute(attSigningCertificateV2);
	}

	public void setSigningTime(Date signTime) throws ASN1Exception {
		// Encodes signTime through Time and replaces any earlier attribute of this type.
		Attribute attSigningTime = new Attribute(
				"1.2.840.113549.1.9.5",
				new Time(signTime).getASN1Object());
		this.deleteSignedAttribute("1.2.840.113549.1.9.5");
		this.addSignedAttribute(attSigningTime);
	}

	public void setUseCMSAlgorithmProtection(boolean useCMSAlgorithmProtection) {
		// Also makes hasSignedAttribute return true, so raw-content signing is never chosen while
		// this is set.
		this.useCMSAlgorithmProtection = useCMSAlgorithmProtection;
	}

	public void setUseSignedAttributes(boolean useSignedAttributes) {
		// Forces signed attributes even for plain data content with no other attributes.
		this.useSignedAttributes = useSignedAttributes;
	}

	public void setVerifyImplement(Verifible verifier) {
		this.verifier = verifier;
	}

	public SignerInfo sign(String oidContentType, byte[] content, Hashable hash)
			throws PkiException {
		return this.sign(oidContentType, content, hash, false);
	}

	public SignerInfo sign(String oidContentType, byte[] content,
			Hashable hash, boolean isSM2) throws PkiException {
		if (this.trueSignAlgo == null)
			throw new PkiException("no sign algorithm");

		Attributes signedAtt = null;
		// When signed attributes are used, content is replaced by their encoding before the
		// Signable runs, so the key signs the attribute set rather than the content.
		if (this.hasSignedAttribute(oidContentType)) {
			if (oidContentType != null) {
				if (isSM2
						&& oidContentType.equals("1.2.840.113549.1.7.1"))
					oidContentType = "1.2.156.10197.6.1.4.2.1";
				this.addContentTypeAttribute(oidContentType);
			}
			// Digests the whole content with hashAlgo; a null content throws here through
			// content.length.
			byte[] messageDigest = hash.hash(this.hashAlgo, content, 0,
					content.length);
			this.addMessageDigestAttribute(messageDigest);

			// The content timestamp still covers the original content, because content has not yet
			// been replaced.
			if (this.contentTimeStampUrl != null)
				this.addContentTimeStampAttribute(hash, content);

			// The new attributes follow any added earlier through the setters, in the order
			// content type, message digest, content timestamp, algorithm protection, and they all
			// remain in the list after this call.
			if (this.useCMSAlgorithmProtection) {
				addCMSAlgorithmProtectionAttribute();
			}

			signedAtt = this.toAttributes(this.signedAttributes, true);
			ASN1Object obj = signedAtt.getASN1Object();
			content = obj.encode();
		}

		// Stored in the field before toSignerInfo, so the signature timestamp request can read it.
		this.signature = this.signer.sign(this.trueSignAlgo, content, 0,
				content.length);

		return this.toSignerInfo(isSM2, signedAtt, this.signature, hash);
	}
}
