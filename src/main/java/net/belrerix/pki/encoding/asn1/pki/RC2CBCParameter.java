package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * RC2-CBC-Parameter ::= SEQUENCE { rc2ParameterVersion INTEGER OPTIONAL, iv OCTET STRING (SIZE(8)) }
 * (RFC 8018 B.2.3)
 */
public final class RC2CBCParameter {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("RC2-CBC-Parameter");

	private Sequence seq;

	public RC2CBCParameter(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not RC2-CBC-Parameter");
		this.seq = seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	/**
	 * rc2ParameterVersion 160, 120, 58 stand for 40, 64, 128 bits; 256 and above is the bit count
	 * itself; without a version the effective key is 32 bits.
	 */
	public int getEffectiveKeyBits() throws PkiException {
		ASN1Object v = seq.get("rc2ParameterVersion");
		if (v == null)
			return 32;
		int version = ((net.belrerix.pki.encoding.asn1.Integer) v).getIntegerValue();
		switch (version) {
			case 160: return 40;
			case 120: return 64;
			case 58: return 128;
			default:
				if (version >= 256)
					return version;
				throw new PkiException("unsupport rc2ParameterVersion " + version);
		}
	}

	public byte[] getIV() {
		return ((OctetString) seq.get("iv")).getValue();
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
