/*
 * Wraps an ASN.1 SEQUENCE OF whose elements are BelrerixIdentificationItem SEQUENCEs. It can start
 * from one item, from an already-decoded SequenceOf checked against the registered type, or from
 * encoded bytes. add appends more items to the same SequenceOf, and getASN1Object returns it for
 * encoding.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * Extension value holding a SEQUENCE OF BelrerixIdentificationItem. Items are not cached: each get
 * builds a new wrapper.
 */
public final class BelrerixIdentificationItemsExtension extends ExtensionObject
{
	/**
	 * Resolved from the type registry by name once, when the class loads.
	 */
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager
			.getInstance().get("BelrerixIdentificationItems");

	public static BelrerixIdentificationItemsExtension decode(byte[] encoded) throws PkiException {
		return new BelrerixIdentificationItemsExtension(encoded);
	}

	public static SequenceOfType getASN1Type()
	{
		return type;
	}

	private SequenceOf seqOf = null;

	public BelrerixIdentificationItemsExtension(SequenceOf seqOf) throws PkiException
	{
		if (!type.match(seqOf))
			throw new PkiException("not BelrerixIdentificationItemsExtension");
		this.seqOf = seqOf;
	}

	public BelrerixIdentificationItemsExtension(BelrerixIdentificationItem item) throws ASN1Exception
	{
		// The list starts with the given item, so this constructor never yields an empty list.
		this.seqOf = new SequenceOf(type);
		this.seqOf.add(item.getASN1Object());
	}

	private BelrerixIdentificationItemsExtension(byte[] encoded) throws PkiException
	{
		// A null result from decode is reported as not being this extension.
		this.seqOf = (SequenceOf) ASN1Object.decode(encoded, type);
		if (this.seqOf == null)
			throw new PkiException("not BelrerixIdentificationItemsExtension");
	}

	public void add(BelrerixIdentificationItem item) throws ASN1Exception
	{
		this.seqOf.add(item.getASN1Object());
	}

	@Override
	public ASN1Object getASN1Object()
	{
		return this.seqOf;
	}

	public BelrerixIdentificationItem get(int index) throws PkiException
	{
		// A null element yields null rather than an exception; any other element is wrapped, and
		// wrapping checks it again against the item type.
		ASN1Object obj = this.seqOf.get(index);
		if (obj == null)
			return null;
		return new BelrerixIdentificationItem((Sequence) obj);
	}

	public int size()
	{
		return this.seqOf.size();
	}
}
