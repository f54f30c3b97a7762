/*
 * Wraps a CMS originator identifier as a single ASN.1 value that takes one of three shapes: a bare
 * issuer-and-serial-number SEQUENCE, a key identifier octet string under context tag 0, or a
 * subject public key info under context tag 1. Constructors and factories build that value, and
 * decode parses DER against the registered choice type. getType then works out the branch from the
 * stored value's Java class and tag number. The accessors and match both branch on that result.
 * The value is set during construction and the class offers no way to replace it.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class OriginatorIdentifierOrKey
{
	/**
	 * These are the three codes getType returns; it returns -1 when the stored value fits none of
	 * them.
	 */
	public static final int ISSUER_SN_TYPE=1;
	public static final int SUBJECT_KEYID_TYPE=2;
	public static final int PUBLIC_KEY_TYPE=3;
	
	/**
	 * The choice definition is looked up by name in the shared type manager when the class loads.
	 * It is used both to check wrapped objects and to decode DER.
	 */
	private static final ChoiceType type;
	static {
		type=(ChoiceType)ASN1TypeManager.getInstance().get("OriginatorIdentifierOrKey");
	}
	
	private ASN1Object value;
	
	/**
	 * Only the issuer/serial and key-id forms can be built from a certificate, so passing
	 * PUBLIC_KEY_TYPE throws here; NewOriginatorPublicKey covers that case.
	 */
	public OriginatorIdentifierOrKey(int IDType, X509Certificate cert) throws PkiException {
		if (IDType!=ISSUER_SN_TYPE && IDType!=SUBJECT_KEYID_TYPE) throw new PkiException("bad type "+IDType);
		if (IDType==ISSUER_SN_TYPE) {
			value=new IssuerAndSerialNumber(cert).getASN1Object();
		}else {
			// The key-id form needs the certificate's subject key identifier extension. A missing
			// extensions block and a missing entry both throw the same exception.
			Extensions ext=cert.getExtensions();
			if (ext==null) throw new PkiException("cert has not subject key identifier extension");
			Extension ee=ext.get("2.5.29.14");
			if (ee==null) throw new PkiException("cert has not subject key identifier extension");
			OctetStringExtension ose=(OctetStringExtension)ee.getExtensionObject();
			// Context tag 0 is the tag that getType maps back to SUBJECT_KEYID_TYPE.
			value=new TaggedValue(ASN1Object.Context,0,true,ose.getASN1Object());
		}
	}
	
	private OriginatorIdentifierOrKey(byte[] der) throws ASN1Exception {
		value=ASN1Object.decode(der,type);
	}
	
	public static OriginatorIdentifierOrKey NewIssuerAndSerialNumber(IssuerAndSerialNumber ias) throws PkiException {
		return new OriginatorIdentifierOrKey(ias.getASN1Object());
	}
	
	/**
	 * Tag 1 marks the public key branch, and both getType and getOriginatorKey depend on this
	 * number.
	 */
	public static OriginatorIdentifierOrKey NewOriginatorPublicKey(SubjectPublicKeyInfo spki) throws PkiException {
		return new OriginatorIdentifierOrKey(new TaggedValue(ASN1Object.Context,1,true,spki.getASN1Object()));
	}
	
	public static OriginatorIdentifierOrKey NewSubjectKeyIdentifier(byte[] ski) throws PkiException {
		return new OriginatorIdentifierOrKey(new TaggedValue(ASN1Object.Context,0,true,new OctetString(ski)));
	}
	
	/**
	 * Any object the choice type does not match is rejected. The factories route through here, so
	 * the values they build are checked as well.
	 */
	public OriginatorIdentifierOrKey(ASN1Object obj) throws PkiException {
		if (!type.match(obj)) throw new PkiException("not OriginatorIdentifierOrKey");
		value=obj;
	}
	
	
	public static OriginatorIdentifierOrKey decode(byte[] der) throws ASN1Exception {
		return new OriginatorIdentifierOrKey(der);
	}
	
	public static ChoiceType getASN1Type() {
		return type;
	}
	
	public ASN1Object getASN1Object() {
		return value;
	}
	
	public IssuerAndSerialNumber getIssuerAndSerialNumber() throws PkiException {
		// Issuer-and-serial is the only untagged branch, so a Sequence value identifies it; any
		// other value gives null.
		if (value instanceof Sequence) {
			return new IssuerAndSerialNumber((Sequence)value);
		}
		return null;
	}
	
	/**
	 * Returns null unless the tag number is 1. Otherwise the inner value of the tag is read as the
	 * key info sequence.
	 */
	public SubjectPublicKeyInfo getOriginatorKey() throws PkiException {
		if (getType()!=PUBLIC_KEY_TYPE) return null;
		return new SubjectPublicKeyInfo((Sequence)((TaggedValue)value).getInnerValue());
	}
	
	public byte[] getSubjectKeyIdentifier() {
		if (getType()!=SUBJECT_KEYID_TYPE) return null;
		return ((OctetString)((TaggedValue)value).getInnerValue()).getValue();
	}
	
	/**
	 * Classifies by structure: a Sequence gives 1, tag 0 gives 2, tag 1 gives 3, and anything else
	 * gives -1. For example, a value built by NewOriginatorPublicKey carries tag 1 and returns 3.
	 */
	public int getType() {
		if (value instanceof Sequence) return ISSUER_SN_TYPE;
		else if (!(value instanceof TaggedValue)) return -1;
		switch (((TaggedValue)value).getTagNumber()) {
			case 0: return SUBJECT_KEYID_TYPE;
			case 1: return PUBLIC_KEY_TYPE;
		}
		return -1;
	}
	
	/**
	 * Returns true only when the identifier names this certificate. Issuer/serial is checked by
	 * IssuerAndSerialNumber.match, and a key id is compared byte for byte with the certificate's
	 * extension value. A null certificate, the public key branch, an unknown type or a
	 * PkiException all give false.
	 */
	public boolean match(X509Certificate cert) {
		if (cert==null) return false;
		try {
			int type=getType();
			if (type==ISSUER_SN_TYPE) {
				IssuerAndSerialNumber ias=getIssuerAndSerialNumber();
				if (ias==null) return false;
				return ias.match(cert);
			}else if (type==SUBJECT_KEYID_TYPE) {
				Extensions ext=cert.getExtensions();
				if (ext==null) return false;
				Extension ee=ext.get("2.5.29.14");
				if (ee==null) return false;
				return Arrays.equals(((OctetStringExtension)ee.getExtensionObject()).getValue(),getSubjectKeyIdentifier());
			}
		} catch (PkiException e) {
			return false;
		}
		return false;
	}
}
