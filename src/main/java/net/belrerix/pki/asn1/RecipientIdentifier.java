/*
 * Identifies a recipient either by issuer and serial number or by subject key identifier, with
 * type (1 or 2) choosing which field is in use. It is built from a certificate, raw key-identifier
 * bytes, an existing IssuerAndSerialNumber or a native handle. encode and the getters branch on
 * type, and each getter returns null for the other kind.
 */
package net.belrerix.pki.asn1;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/** RecipientIdentifier */
@Deprecated
public class RecipientIdentifier {
    public final static int ISSUER_AND_SERIALNUMBER = 1;
    public final static int SUBJECT_KEY_IDENTIFIER = 2;

	RecipientIdentifier( long handle ) {
		// type is read right after init and this constructor sets it nowhere else, so init
		// supplies it; the returned handle is wrapped only for type 1.
		long sn = init(handle);
		if( type == ISSUER_AND_SERIALNUMBER ) {
			issuerAndSerialNumber = new IssuerAndSerialNumber(sn);
		}
	}

	public RecipientIdentifier( byte[] ski ) {
		type = SUBJECT_KEY_IDENTIFIER;
		subjectKeyIdentifier = ski;
	}

	/**
	 * Any type other than the two constants throws, and type 2 also throws when the certificate's
	 * attribute 66 is null or empty.
	 */
	public RecipientIdentifier( int type, Certificate cert ) throws PkiException {
		this.type = type;
		if( type == ISSUER_AND_SERIALNUMBER ) {
			issuerAndSerialNumber = new IssuerAndSerialNumber(cert);
		}
		else if( type == SUBJECT_KEY_IDENTIFIER ) {
			// 66：主体密钥标识
			String ski = cert.getAttribute(66);
			if( ski == null || ski.length() == 0 ) {
				throw new PkiException("no subject key id in cert");
			}
			subjectKeyIdentifier = Util.fromHex(ski);
		}
		else {
			throw new PkiException("bad type");
		}
	}

	@Deprecated
	public RecipientIdentifier( IssuerAndSerialNumber issuerAndSerialNumber ) {
		type = ISSUER_AND_SERIALNUMBER;
		this.issuerAndSerialNumber = issuerAndSerialNumber;
	}

	private native long init(long handle);
	private static native byte[] encode(byte[] subjectKeyIdentifier);

	// DER编码得到RecipientIdentifier
	public byte[] encode() {
		// Any type other than 1 takes the subject-key-identifier path, so a type of 2 must come
		// with a non-null subjectKeyIdentifier.
		if( type == ISSUER_AND_SERIALNUMBER ) {
			return issuerAndSerialNumber.encode();
		}
		else {
			return encode(subjectKeyIdentifier);
		}
	}

	// 如果是 KeyTransRecipientInfo，且这里给出的是IssuerAndSerialNumber，返回该IssuerAndSerialNumber，否则返回null
	@Deprecated
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		if( type == ISSUER_AND_SERIALNUMBER ) {
			return issuerAndSerialNumber;
		}
		return null;
	}

	// 如果是 KeyTransRecipientInfo，且这里给出的是subjectKeyIdentifier，将该subjectKeyIdentifier作为byte数组返回，否则返回null
	public byte[] getSubjectKeyIdentifier() {
		if( type == SUBJECT_KEY_IDENTIFIER ) {
			return subjectKeyIdentifier;
		}
		return null;
	}

	public int getType() {
		return type;
	}

	static {
		Util.loadNativeLibrary();
	}
	private IssuerAndSerialNumber issuerAndSerialNumber;
	private byte[] subjectKeyIdentifier;
	private int type;
}
