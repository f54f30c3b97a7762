/*
 * Wraps a decoded RFC 5915 EC private key Sequence and reads its items by name. Optional items
 * come back as null when absent. Both [0] and [1] are TaggedValues, so their contents are reached
 * through getInnerValue.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * ECPrivateKey ::= SEQUENCE { version INTEGER, privateKey OCTET STRING,
 * parameters [0] ECParameters OPTIONAL, publicKey [1] BIT STRING OPTIONAL } (RFC 5915)
 */
public final class ECPrivateKey {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("ECPrivateKey");

	private Sequence seq;

	private ECPrivateKey(Sequence seq) {
		this.seq = seq;
	}

	public static ECPrivateKey decode(byte[] der) throws PkiException {
		return new ECPrivateKey((Sequence) ASN1Object.decode(der, type));
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public BigInteger getPrivateKey() {
		// The OCTET STRING is read as an unsigned big-endian integer, so leading zero octets do
		// not change the value.
		return new BigInteger(1, ((OctetString) seq.get("privateKey")).getValue());
	}

	/**
	 * @return 参数中的命名曲线OID，参数缺省或不是命名曲线时返回null
	 */
	public String getNamedCurve() {
		ASN1Object param = seq.get("parameters");
		if (param == null)
			return null;
		// A parameters value that cannot be converted to an OID throws here and is reported as
		// null.
		try {
			return ((ObjectIdentifier) ((TaggedValue) param).getInnerValue().to(ObjectIdentifierType.getInstance())).getString();
		} catch (PkiException e) {
			return null;
		}
	}

	/**
	 * @return 公钥点 04||X||Y，缺省时返回null
	 */
	public byte[] getPublicKey() {
		ASN1Object pub = seq.get("publicKey");
		if (pub == null)
			return null;
		// The bit string's octets are returned as stored, without a check of unused bits.
		return ((BitString) ((TaggedValue) pub).getInnerValue()).getValue();
	}
}
