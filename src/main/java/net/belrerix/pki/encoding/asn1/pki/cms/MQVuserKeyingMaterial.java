/*
 * Wraps MQV user keying material as an ASN.1 sequence holding an ephemeral public key, optionally
 * followed by extra keying material tagged [0]. The sequence length alone signals whether that
 * extra material is present: one element means absent, two means present. The getters read the
 * elements by position.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.PkiException;

/**
 *
 * MQVuserKeyingMaterial ::= SEQUENCE {
 *    ephemeralPublicKey OriginatorPublicKey,
 *    addedukm [0] EXPLICIT UserKeyingMaterial OPTIONAL
 * }
 *
 */
public final class MQVuserKeyingMaterial {

	private MQVuserKeyingMaterial(byte[] asn1) throws ASN1Exception {
		this.seq = (Sequence)ASN1Object.decode(asn1, type);
	}

	public MQVuserKeyingMaterial(Sequence asn1) throws PkiException {
		if(!type.match(asn1))
			throw new PkiException("not MQVuserKeyingMaterial");

		this.seq = asn1;
	}

	/**
	 * addedukm is written only when non-null, leaving a one-element sequence otherwise.
	 */
	public MQVuserKeyingMaterial(SubjectPublicKeyInfo ephemeralPublicKey, byte[] addedukm) throws PkiException {
		if(ephemeralPublicKey == null)
			throw new PkiException("ephemeralPublicKey is NULL");

		this.seq = new Sequence(type);
		this.seq.add(ephemeralPublicKey.getASN1Object());

		if(addedukm != null)
			this.seq.add(new TaggedValue(ASN1Object.Context, 0, false, new OctetString(addedukm)));
	}

	public static MQVuserKeyingMaterial decode(byte[] asn1) throws ASN1Exception {
		return new MQVuserKeyingMaterial(asn1);
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public Sequence getASN1Object() {
		return this.seq;
	}

	/**
	 * A one-element sequence means no added ukm and returns null; otherwise element 1 is the tag
	 * whose inner value is the octet string.
	 */
	public byte[] getAddedukm() {
		if (this.seq.size() == 1)
			return null;

		TaggedValue tv = (TaggedValue)this.seq.get(1);
		return ((OctetString)tv.getInnerValue()).getValue();
	}

	public SubjectPublicKeyInfo getEphemeralPublicKey() throws PkiException {
		ASN1Object asn1 = this.seq.get(0);
		// Element 0 is always the ephemeral public key, rebuilt as a SubjectPublicKeyInfo on each
		// call.
		return new SubjectPublicKeyInfo((Sequence)asn1);
	}

	private Sequence seq;

	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("MQVuserKeyingMaterial");

}
