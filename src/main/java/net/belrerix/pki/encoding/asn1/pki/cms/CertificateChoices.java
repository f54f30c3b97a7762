/*
 * Wraps one ASN.1 CertificateChoices value and records which alternative it holds as one of the
 * *_TYPE constants. It can be built from a matching ASN1Object, from decoded bytes, or directly
 * from an X509Certificate. getX509PublicKeyCert turns only the plain-certificate alternative back
 * into an X509Certificate.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class CertificateChoices {
	/**
	 * 证书
	 */
	public static final int CERT_TYPE = 1;
	/**
	 * PKCS#6扩展证书
	 */
	public static final int PKCS6_CERT_TYPE = 2;
	/**
	 * V1属性证书
	 */
	public static final int ATTRIBUTE_CERT_V1_TYPE = 3;
	/**
	 * V2属性证书
	 */
	public static final int ATTRIBUTE_CERT_V2_TYPE = 4;
	/**
	 * 其它证书
	 */
	public static final int OTHER_CERT_TYPE = 5;
	private static final ChoiceType type = (ChoiceType)ASN1TypeManager.getInstance().get("CertificateChoices");
	private ASN1Object value;
	private int certType;
	
	public CertificateChoices(ASN1Object o) throws PkiException {
		if (!type.match(o))
			throw new PkiException("not CertificateChoices");
		value = o;
		certType = getCertType();
	}
	
	public CertificateChoices(X509Certificate x509Certificate) {
		// No type match is checked here; the certificate's own ASN.1 object is taken as the
		// plain-certificate alternative.
		value = x509Certificate.getASN1Object();
		certType = CERT_TYPE;
	}
	
	private CertificateChoices(byte[] b) throws ASN1Exception {
		value = ASN1Object.decode(b, type);
		certType = getCertType();
	}
	
	public static CertificateChoices decode(byte[] b) throws ASN1Exception {
		return new CertificateChoices(b);
	}
	
	public static ChoiceType getASN1Type() {
		return type;
	}
	
	/**
	 * An untagged Sequence is a plain certificate. Any other alternative is a tagged value, and
	 * its type is that value's tag number plus two.
	 */
	private int getCertType() {
		if (value instanceof Sequence)
			return CERT_TYPE;
		// Tag 0 gives PKCS6_CERT_TYPE (2), tag 1 gives ATTRIBUTE_CERT_V1_TYPE (3), and so on up to
		// tag 3, which gives OTHER_CERT_TYPE (5).
		return ((TaggedValue)value).getTagNumber() + 2;
	}
	
	public ASN1Object getASN1Object() {
		return value;
	}
	
	public int getType() {
		return certType;
	}
	
	public X509Certificate getX509PublicKeyCert() {
		if (certType != CERT_TYPE)
			return null;
		// A Sequence that fails to parse as a certificate also yields null, the same result as for
		// a non-certificate alternative, so callers cannot tell the two apart.
		try {
			return new X509Certificate((Sequence)value);
		} catch (PkiException e) {
			return null;
		}
	}
}
