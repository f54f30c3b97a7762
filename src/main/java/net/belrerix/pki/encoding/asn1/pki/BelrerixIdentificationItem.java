/*
 * Wraps an ASN.1 SEQUENCE of two INTEGERs and an OCTET STRING, holding its parts as type, encode
 * and value. One constructor builds the SEQUENCE from the three values. The other reads the values
 * out of an already-decoded SEQUENCE after checking it against the registered type, and decode
 * joins ASN.1 decoding with that second constructor. Either way the fields match the SEQUENCE, and
 * getASN1Object returns it for encoding or for adding to a list.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class BelrerixIdentificationItem
{
	/**
	 * Looked up by name in the shared type registry when the class loads; the cast assumes that
	 * entry is a SequenceType.
	 */
	private static final SequenceType seqType = (SequenceType) ASN1TypeManager
			.getInstance().get("BelrerixIdentificationItem");

	public static BelrerixIdentificationItem decode(byte[] encoded) throws PkiException {
		Sequence seqObj = (Sequence) ASN1Object.decode(encoded, seqType);
		return new BelrerixIdentificationItem(seqObj);
	}

	public static SequenceType getASN1Type()
	{
		return seqType;
	}

	private Sequence seq = null;
	private int type = 0;
	private int encode = 0;
	private byte[] value = null;

	public BelrerixIdentificationItem(int type, int encode, byte[] value)
	{
		this.type = type;
		this.encode = encode;
		this.value = value;
		this.seq = new Sequence(seqType);
		this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(type));
		this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(encode));
		this.seq.add(new OctetString(value));
	}

	public BelrerixIdentificationItem(Sequence seq) throws PkiException
	{
		// The match runs first, so the casts of elements 0, 1 and 2 below rely on the layout it
		// checked.
		if (!seqType.match(seq))
			throw new PkiException("not BelrerixIdentificationItem");
		this.type = ((net.belrerix.pki.encoding.asn1.Integer) seq.get(0)).getIntegerValue();
		this.encode = ((net.belrerix.pki.encoding.asn1.Integer) seq.get(1)).getIntegerValue();
		this.value = ((OctetString) seq.get(2)).getValue();
		this.seq = seq;
	}

	public ASN1Object getASN1Object()
	{
		return seq;
	}

	public int getEncode()
	{
		return this.encode;
	}

	public int getType()
	{
		return this.type;
	}

	public byte[] getValue()
	{
		return this.value;
	}
}
