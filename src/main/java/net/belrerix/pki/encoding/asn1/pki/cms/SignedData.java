/*
 * Wraps one CMS SignedData sequence, which can be built from its parts or decoded from bytes, and
 * then re-encoded, queried and verified. Decoding first tries the ContentInfo wrapper and then the
 * bare SignedData type. init unwraps a ContentInfo, records which form was read, and builds the
 * SignerInfos wrapper from the sequence's own signerInfos set. Every getter reads from seq and
 * returns a fresh wrapper on each call. To verify, a public verify picks the signer and
 * certificate through SignerInfo.getSignCert or isSignCert; the private verify then checks the
 * signed attributes and calls the Verifible.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * SignedData ::= SEQUENCE { version CMSVersion, digestAlgorithms DigestAlgorithmIdentifiers,
 * encapContentInfo EncapsulatedContentInfo, certificates [0] IMPLICIT CertificateSet OPTIONAL,
 * crls [1] IMPLICIT RevocationInfoChoices OPTIONAL, signerInfos SignerInfos }
 * <p>
 * Read from a bare SignedData or from one wrapped in ContentInfo (PKCS#7 or the GM/T 0010 type,
 * which is the "Q7" form); encode(true) wraps it again with the same content type.
 */
public final class SignedData {
	/** GM/T 0010 签名数据类型 */
	private static final String SM2_SIGNED_DATA_OID = "1.2.156.10197.6.1.4.2.2";

	/**
	 * Both types come from the shared type registry; contentInfoType.match is what tells the
	 * wrapped input form apart from the bare one in init.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SignedData");
	private static final InstanceOfType contentInfoType = (InstanceOfType) ASN1TypeManager.getInstance().get("ContentInfo");

	/**
	 * The single ASN.1 node that encode writes out and that all getters read.
	 */
	private Sequence seq;
	private SignerInfos signerInfos;
	/**
	 * Set only by init on wrapped input; the constructors that build from parts leave it false.
	 */
	private boolean isContentInfo;
	/**
	 * Chooses which content type OID encode(true) writes; the 6-argument constructor passes false.
	 */
	private boolean isQ7;

	public SignedData(int version, AlgorithmIdentifiers digestAlgorithms, EncapsulatedContentInfo encapContentInfo,
			CertificateSet certificates, RevocationInfoChoices crls, SignerInfos signerInfos) throws PkiException {
		this(version, digestAlgorithms, encapContentInfo, certificates, crls, signerInfos, false);
	}

	public SignedData(int version, AlgorithmIdentifiers digestAlgorithms, EncapsulatedContentInfo encapContentInfo,
			CertificateSet certificates, RevocationInfoChoices crls, SignerInfos signerInfos, boolean isQ7)
			throws PkiException {
		// Fields are added in SEQUENCE order. The optional certificates and crls go in only when
		// non-null, so the context tags 0 and 1 are what keep them apart.
		seq = new Sequence(type);
		seq.add(new Integer(version));
		seq.add(digestAlgorithms.getASN1Object());
		seq.add(encapContentInfo.getASN1Object());
		if (certificates != null)
			seq.add(new TaggedValue(ASN1Object.Context, 0, true, certificates.getASN1Object()));
		if (crls != null)
			seq.add(new TaggedValue(ASN1Object.Context, 1, true, crls.getASN1Object()));
		seq.add(signerInfos.getASN1Object());
		this.signerInfos = signerInfos;
		this.isQ7 = isQ7;
	}

	public SignedData(byte[] data) throws PkiException {
		// A null array fails here with a NullPointerException before any decoding.
		this(data, 0, data.length);
	}

	public SignedData(byte[] data, int offset, int len) throws PkiException {
		ASN1Object o;
		try {
			// Only an ASN1Exception triggers the fallback. If the bare SignedData decode also
			// fails, that second exception reaches the caller.
			o = ASN1Object.decode(data, offset, len, contentInfoType);
		} catch (ASN1Exception e) {
			o = ASN1Object.decode(data, offset, len, type);
		}
		init((Sequence) o);
	}

	/**
	 * @param seq SignedData或其ContentInfo包装的ASN1对象
	 */
	public SignedData(Sequence seq) throws PkiException {
		init(seq);
	}

	private void init(Sequence o) throws PkiException {
		// Example: a ContentInfo carrying the PKCS#7 signedData OID gives isQ7 false and
		// isContentInfo true, and o becomes its inner value. Any other OID is rejected.
		if (o != null && contentInfoType.match(o)) {
			String oid = ((ObjectIdentifier) o.get(0)).getString();
			if (!oid.equals(ContentInfo.SIGNED_DATA_OID) && !oid.equals(SM2_SIGNED_DATA_OID))
				throw new PkiException("not SignedData");
			isQ7 = oid.equals(SM2_SIGNED_DATA_OID);
			isContentInfo = true;
			// The unwrapped value is still checked against the SignedData type below, so a
			// ContentInfo with a matching OID but a wrong body fails with "bad SignedData".
			o = (Sequence) o.get("value");
		}
		if (o == null || !type.match(o))
			throw new PkiException("bad SignedData");
		seq = o;
		// The wrapper is built from seq's own set, so its SignerInfo objects read the same nodes
		// that encode writes.
		signerInfos = new SignerInfos((SetOf) seq.get("signerInfos"));
	}

	/**
	 * @param contentInfo 是否加上ContentInfo包装
	 */
	public byte[] encode(boolean contentInfo) throws ASN1Exception {
		if (!contentInfo)
			return seq.encode();
		Sequence ci = new Sequence(contentInfoType);
		ci.add(new ObjectIdentifier(isQ7 ? SM2_SIGNED_DATA_OID : ContentInfo.SIGNED_DATA_OID));
		// The ContentInfo content is an explicit [0], hence false here, unlike the implicit tags
		// in the constructor.
		ci.add(new TaggedValue(ASN1Object.Context, 0, false, seq));
		return ci.encode();
	}

	public boolean isContentInfo() {
		return isContentInfo;
	}

	public EncapsulatedContentInfo getEncapContentInfo() throws PkiException {
		return new EncapsulatedContentInfo((Sequence) seq.get("encapContentInfo"));
	}

	public boolean isDetached() throws PkiException {
		// The content counts as detached when the encapsulated content carries no bytes, that is,
		// when getTbs returns null.
		return getEncapContentInfo().getTbs() == null;
	}

	/**
	 * @return 携带的证书，没有时返回null
	 */
	public CertificateSet getCertificates() throws PkiException {
		ASN1Object o = seq.get("certificates");
		if (o == null)
			return null;
		// The field is stored as a [0]-tagged value, so the inner SET OF is taken out before
		// wrapping.
		return new CertificateSet((SetOf) ((TaggedValue) o).getInnerValue());
	}

	/**
	 * The list is the SignedData's own: changing a SignerInfo changes what encode gives.
	 */
	public ArrayList<SignerInfo> getSignerInfos() {
		return signerInfos.getList();
	}

	public int getSignerInfoCount() {
		return signerInfos.size();
	}

	/**
	 * @return 第index个签名者的证书，在携带的证书中找不到时返回null
	 */
	public X509Certificate getSignCert(int index) throws PkiException {
		// A null hasher skips the signing-certificate attribute check. Only carried certificates
		// are searched, and a bad index throws IndexOutOfBoundsException.
		return getSignerInfos().get(index).getSignCert(null, getCertificates(), null);
	}

	public boolean hasSigningCertificateAttribute(int index) throws PkiException {
		Attributes attrs = getSignerInfos().get(index).getSignedAttrs();
		// Returns false when the signer has no signed attributes at all.
		return attrs != null && attrs.get("1.2.840.113549.1.9.16.2.12") != null;
	}

	public boolean hasSigningCertificateV2Attribute(int index) throws PkiException {
		Attributes attrs = getSignerInfos().get(index).getSignedAttrs();
		return attrs != null && attrs.get("1.2.840.113549.1.9.16.2.47") != null;
	}

	/**
	 * Verifies signer index with the given certificate, or with the matching certificate carried in
	 * the SignedData when cert is null.
	 */
	public boolean verify(int index, Verifible verifier, Hashable hasher, X509Certificate cert) throws PkiException {
		SignerInfo si = getSignerInfos().get(index);
		// With no cert given, the lookup may return null, and the private verify then throws "no
		// sign cert". A given cert that fails the sid or signing-certificate check returns false
		// without any signature check.
		if (cert == null)
			cert = si.getSignCert(hasher, getCertificates(), null);
		else if (!si.isSignCert(cert, hasher))
			return false;
		return verify(si, cert, verifier, hasher);
	}

	/**
	 * Verifies signer index with the first matching certificate, looked for among the carried
	 * certificates and then the given ones.
	 */
	public boolean verify(int index, Verifible verifier, Hashable hasher, Iterator<X509Certificate> certs)
			throws PkiException {
		SignerInfo si = getSignerInfos().get(index);
		// The carried certificates are tried before the iterator. The first match is also cached
		// in the SignerInfo for later calls.
		return verify(si, si.getSignCert(hasher, getCertificates(), certs), verifier, hasher);
	}

	/**
	 * With signed attributes, the content type and message digest attributes must agree with the
	 * content and the signature covers the DER of the attributes; without, it covers the content.
	 */
	private boolean verify(SignerInfo si, X509Certificate cert, Verifible verifier, Hashable hasher)
			throws PkiException {
		// A missing certificate is an error rather than a false result.
		if (cert == null)
			throw new PkiException("no sign cert");
		EncapsulatedContentInfo eci = getEncapContentInfo();
		byte[] tbs = eci.getTbs();
		// Detached content cannot be checked here because there is nothing to hash.
		if (tbs == null)
			throw new PkiException("detached signeddata");
		Attributes attrs = si.getSignedAttrs();
		if (attrs != null) {
			Attribute contentType = attrs.get("1.2.840.113549.1.9.3");
			Attribute digest = attrs.get("1.2.840.113549.1.9.4");
			// Once signed attributes are present, both attributes are required, and lacking either
			// is a failed verification.
			if (contentType == null || digest == null)
				return false;
			// Only the first value of each attribute is read, converted to its expected universal
			// type.
			ObjectIdentifier ct = (ObjectIdentifier) contentType.getValue(0).to(ObjectIdentifierType.getInstance());
			OctetString md = (OctetString) digest.getValue(0).to(OctetStringType.getInstance());
			if (!ct.getString().equals(eci.getContentType()))
				return false;
			// The content is hashed with the signer's own digest algorithm, not with the
			// SignedData-level digest algorithm list.
			if (!Arrays.equals(md.getValue(), hasher.hash(si.getDigestAlgorithm(), tbs, 0, tbs.length)))
				return false;
			// From here on the signed bytes are the DER of the attribute SET itself, not of the
			// [0]-tagged field in the SignerInfo.
			tbs = attrs.getASN1Object().encode();
		}
		// getTrueSignatureAlgorithm turns a bare key algorithm into the full signature algorithm
		// that the verifier needs.
		return verifier.verify(cert.getSubjectPublicKeyInfo().getPublicKey(), si.getTrueSignatureAlgorithm(), tbs, 0,
				tbs.length, si.getSignature());
	}
}
