/*
 * Wraps a revocation-information entry of another kind: a type identifier paired with an arbitrary
 * ASN.1 value. The getters read position 0 as the identifier string and return position 1
 * unchanged, leaving its interpretation to the caller.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class OtherRevInfo {
	private static final SequenceType type;

	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get(
				"SCVPOtherRevInfo");
	}

	private Sequence seq;

	/**
	 * riValue is not checked, so any ASN.1 object becomes the second element.
	 */
	public OtherRevInfo(String oid, ASN1Object riValue) {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(oid));
		seq.add(riValue);
	}

	public OtherRevInfo(Sequence derObj) throws PkiException {
		if (type.match(derObj)) {
			seq = derObj;
		} else {
			throw new PkiException("not OtherRevInfo");
		}
	}

	private OtherRevInfo(byte[] data) throws ASN1Exception {
		seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static OtherRevInfo decode(byte[] data) throws ASN1Exception {
		return new OtherRevInfo(data);
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public ASN1Object getASN1Object() {
		return seq;
	}

	public String getRiType() {
		return ((ObjectIdentifier) seq.get(0)).getString();
	}

	public ASN1Object getRiValue() {
		return seq.get(1);
	}
}
