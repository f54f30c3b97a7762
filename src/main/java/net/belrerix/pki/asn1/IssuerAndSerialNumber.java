/*
 * Holds a certificate's issuer and serial number, both decoded from hex attributes, together with
 * their DER encoding, which native code computes once in the certificate constructor. encode
 * returns that stored array rather than encoding again.
 */
package net.belrerix.pki.asn1;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/** IssuerAndSerialNumber（发行和序列号）*/
@Deprecated
public class IssuerAndSerialNumber {
	IssuerAndSerialNumber( long handle ) {
		init(handle);
	}

	//从证书构造一个IssuerAndSerialNumber对象
	public IssuerAndSerialNumber(Certificate cert) throws PkiException {
		// 53：颁发者；33：序列号
		this.issuer = Util.fromHex(cert.getAttribute(53));
		// Attribute 33 is decoded the same way as the issuer; both must be set before derEncode
		// below uses them.
		this.serialNumber = Util.fromHex(cert.getAttribute(33));
		// The encoding is built only here, so later changes to the arrays returned by the getters
		// are not reflected in encode.
		encode = (derEncode(issuer,serialNumber));
	}
	
	private static native byte[] derEncode(byte[] issuer, byte[] serialNumber);

	private native void init(long handle);

	// DER编码 IssuerAndSerialNumber ASN structure
	public byte[] encode() {
		return encode;
	}

	public byte[] getIssuer() {
		return this.issuer;
	}

	public byte[] getSerialNumber() {
		return this.serialNumber;
	}

	static {
		Util.loadNativeLibrary();
	}

	private byte[] issuer;
	private byte[] serialNumber;
	private byte[] encode;
}
