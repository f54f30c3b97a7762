package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.Unknown;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * SignerInfo ::= SEQUENCE { version CMSVersion, sid SignerIdentifier,
 * digestAlgorithm DigestAlgorithmIdentifier, signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
 * signatureAlgorithm SignatureAlgorithmIdentifier, signature SignatureValue,
 * unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL }
 */
public final class SignerInfo {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SignerInfo");

	/** digest, RSA with it, ECDSA with it */
	private static final String[][] SIGN_ALGOS = {
		{ "1.3.14.3.2.26", "1.2.840.113549.1.1.5", "1.2.840.10045.4.1" },
		{ "1.2.840.113549.2.5", "1.2.840.113549.1.1.4", null },
		{ "1.2.840.113549.2.2", "1.2.840.113549.1.1.2", null },
		{ "2.16.840.1.101.3.4.2.4", "1.2.840.113549.1.1.14", "1.2.840.10045.4.3.1" },
		{ "2.16.840.1.101.3.4.2.1", "1.2.840.113549.1.1.11", "1.2.840.10045.4.3.2" },
		{ "2.16.840.1.101.3.4.2.2", "1.2.840.113549.1.1.12", "1.2.840.10045.4.3.3" },
		{ "2.16.840.1.101.3.4.2.3", "1.2.840.113549.1.1.13", "1.2.840.10045.4.3.4" },
		{ "2.16.840.1.101.3.4.2.5", "1.2.840.113549.1.1.15", null },
		{ "2.16.840.1.101.3.4.2.6", "1.2.840.113549.1.1.16", null },
		{ "2.16.840.1.101.3.4.2.7", "2.16.840.1.101.3.4.3.13", "2.16.840.1.101.3.4.3.9" },
		{ "2.16.840.1.101.3.4.2.8", "2.16.840.1.101.3.4.3.14", "2.16.840.1.101.3.4.3.10" },
		{ "2.16.840.1.101.3.4.2.9", "2.16.840.1.101.3.4.3.15", "2.16.840.1.101.3.4.3.11" },
		{ "2.16.840.1.101.3.4.2.10", "2.16.840.1.101.3.4.3.16", "2.16.840.1.101.3.4.3.12" },
		{ "1.2.156.10197.1.401", "1.2.156.10197.1.504", null },
	};

	private Sequence seq;
	private X509Certificate signCert;

	/**
	 * The version is 1 for an issuer and serial number identifier and 3 for a subject key
	 * identifier. Null attribute sets are left out.
	 */
	public SignerInfo(SignerIdentifier sid, AlgorithmIdentifier digestAlgorithm, Attributes signedAttrs,
			AlgorithmIdentifier signatureAlgorithm, byte[] signature, Attributes unsignedAttrs) throws PkiException {
		seq = new Sequence(type);
		seq.add(new Integer(sid.getType() == SignerIdentifier.ISSUER_SN_TYPE ? 1 : 3));
		seq.add(sid.getASN1Object());
		seq.add(digestAlgorithm.getASN1Object());
		if (signedAttrs != null)
			seq.add(new TaggedValue(ASN1Object.Context, 0, true, signedAttrs.getASN1Object()));
		seq.add(signatureAlgorithm.getASN1Object());
		seq.add(new OctetString(signature));
		if (unsignedAttrs != null)
			seq.add(new TaggedValue(ASN1Object.Context, 1, true, unsignedAttrs.getASN1Object()));
	}

	public SignerInfo(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not SignerInfo");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}

	private SignerIdentifier getSid() throws PkiException {
		return new SignerIdentifier(seq.get("sid"));
	}

	public AlgorithmIdentifier getDigestAlgorithm() {
		return new AlgorithmIdentifier((Sequence) seq.get("digestAlgorithm"));
	}

	private AlgorithmIdentifier getSignatureAlgorithm() {
		return new AlgorithmIdentifier((Sequence) seq.get("signatureAlgorithm"));
	}

	/**
	 * A bare public key algorithm (rsaEncryption, ecPublicKey, SM2 signing) is joined with the
	 * digest algorithm into the signature algorithm that was actually used.
	 */
	public AlgorithmIdentifier getTrueSignatureAlgorithm() {
		AlgorithmIdentifier sig = getSignatureAlgorithm();
		String digest = getDigestAlgorithm().getOid();
		String oid = sig.getOid();
		if (oid.equals("1.2.156.10197.1.301.1") && digest.equals("1.2.156.10197.1.401"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.501");
		int col = oid.equals("1.2.840.113549.1.1.1") ? 1 : oid.equals("1.2.840.10045.2.1") ? 2 : 0;
		for (int i = 0; col != 0 && i < SIGN_ALGOS.length; i++) {
			if (SIGN_ALGOS[i][0].equals(digest) && SIGN_ALGOS[i][col] != null)
				return col == 1 ? AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(SIGN_ALGOS[i][1])
						: AlgorithmIdentifier.CreateAlgorithmIdentifier(SIGN_ALGOS[i][2]);
		}
		return sig;
	}

	public byte[] getSignature() {
		return ((OctetString) seq.get("signature")).getValue();
	}

	public Attributes getSignedAttrs() throws ASN1Exception {
		return getAttrs("signedAttrs");
	}

	public Attributes getUnsignedAttrs() throws ASN1Exception {
		return getAttrs("unsignedAttrs");
	}

	private Attributes getAttrs(String name) throws ASN1Exception {
		ASN1Object o = seq.get(name);
		if (o == null)
			return null;
		try {
			return new Attributes((SetOf) ((TaggedValue) o).getInnerValue());
		} catch (ASN1Exception e) {
			throw e;
		} catch (PkiException e) {
			throw new ASN1Exception(e.getMessage());
		}
	}

	/**
	 * Replaces the unsigned attributes in place, so the SignedData holding this SignerInfo encodes
	 * the new ones.
	 */
	public void updateUnsignedAttrs(Attributes attrs) throws ASN1Exception {
		seq.set("unsignedAttrs", new TaggedValue(ASN1Object.Context, 1, true, attrs.getASN1Object()));
	}

	public void setSignCert(X509Certificate cert) {
		this.signCert = cert;
	}

	/**
	 * Looks for the signer's certificate: the one set by setSignCert (or found before) when it
	 * also matches the signing-certificate attribute, else the first among certs and then the
	 * given certificates that matches sid and, when hasher is given, the first entry of a
	 * signing-certificate(-v2) attribute.
	 *
	 * @return 签名证书，找不到时返回null
	 */
	public X509Certificate getSignCert(Hashable hasher, CertificateSet certs, Iterator<X509Certificate> others)
			throws PkiException {
		if (signCert != null && (hasher == null || matchSigningCertificate(signCert, hasher)))
			return signCert;
		int n = certs == null ? 0 : certs.size();
		for (int i = 0; i < n || (others != null && others.hasNext()); i++) {
			X509Certificate cert = i < n ? certs.get(i).getX509PublicKeyCert() : others.next();
			if (cert != null && isSignCert(cert, hasher)) {
				signCert = cert;
				return cert;
			}
		}
		return null;
	}

	boolean isSignCert(X509Certificate cert, Hashable hasher) throws PkiException {
		return getSid().match(cert) && (hasher == null || matchSigningCertificate(cert, hasher));
	}

	private boolean matchSigningCertificate(X509Certificate cert, Hashable hasher) throws PkiException {
		Attributes attrs = getSignedAttrs();
		Attribute v1 = attrs == null ? null : attrs.get("1.2.840.113549.1.9.16.2.12");
		Attribute v2 = attrs == null ? null : attrs.get("1.2.840.113549.1.9.16.2.47");
		if (v1 != null)
			return new ESSCertID(firstCertID(v1, "SigningCertificate")).match(cert, hasher);
		if (v2 != null)
			return new ESSCertIDv2(firstCertID(v2, "SigningCertificateV2")).match(cert, hasher);
		return true;
	}

	/**
	 * The first ESSCertID(v2) of a signing-certificate attribute; a decoded value is still untyped.
	 */
	private static Sequence firstCertID(Attribute attr, String typeName) throws PkiException {
		ASN1Object v = attr.getValue(0);
		if (v instanceof Unknown)
			v = v.to(ASN1TypeManager.getInstance().get(typeName));
		return (Sequence) ((SequenceOf) ((Sequence) v).get("certs")).get(0);
	}
}
