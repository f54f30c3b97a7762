/*
 * Keeps an ordered list of Attribute wrappers and produces the SET OF Attributes on demand. A
 * decoded or supplied SetOf is cached in attrs and returned as it is until add or delete clears
 * it. After that, getASN1Object rebuilds a set from the list, passing the inverted needSort flag
 * to the SetOf constructor.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

public final class Attributes
{
	private static final SetOfType type = (SetOfType) ASN1TypeManager.getInstance().get("Attributes");
	private ArrayList<Attribute> list = new ArrayList<Attribute>();
	private SetOf attrs;
	/**
	 * True by default for instances built empty; both decoding constructors set it to false.
	 */
	private final boolean needSort;

	public Attributes()
	{
		this(true);
	}

	public Attributes(boolean needSort)
	{
		this.needSort = needSort;
	}

	public Attributes(SetOf data) throws PkiException
	{
		if(Attributes.type.match(data) == false)
			throw new PkiException("not Attributes");
		// Each element is wrapped through Attribute(Sequence), which throws PkiException for an
		// element that does not match the Attribute type.
		for(int i = 0, len = data.size(); i < len; i++)
		{
			ASN1Object o = data.get(i);
			add(new Attribute((Sequence)o));
		}
		attrs = data;
		needSort = false;
	}

	private Attributes(byte[] encode) throws PkiException
	{
		SetOf data = (SetOf)ASN1Object.decode(encode, Attributes.type);
		for(int i = 0, len = data.size(); i < len; i++)
		{
			ASN1Object o = data.get(i);
			add(new Attribute((Sequence)o));
		}
		attrs = data;
		needSort = false;
	}

	public static Attributes decode(byte[] encode) throws PkiException
	{
		return new Attributes(encode);
	}

	public static SetOfType getASN1Type()
	{
		return Attributes.type;
	}

	public void add(Attribute attr)
	{
		list.add(attr);
		// Clearing the cache makes the next getASN1Object call rebuild the set so it includes the
		// new element.
		attrs = null;
	}

	public Attribute delete(int pos)
	{
		// An out-of-range position returns null instead of throwing and leaves the cache
		// untouched.
		if(pos < 0 || pos >= list.size())
			return null;

		Attribute oa = list.remove(pos);
		attrs = null;
		return oa;
	}

	public Attribute get(int pos)
	{
		return list.get(pos);
	}

	public Attribute get(String oid)
	{
		// Linear scan that returns the first attribute with this identifier, so later duplicates
		// are never returned here.
		for(int i = 0; i < list.size(); i++)
		{
			Attribute attr = list.get(i);
			if(attr.getType().equals(oid))
				return attr;
		}
		return null;
	}

	public SetOf getASN1Object() throws ASN1Exception
	{
		if(attrs != null)
			return attrs;

		// While the cache is null, a new set is built on every call; the result is not stored back
		// in attrs.
		SetOf ao = new SetOf(Attributes.type, !needSort);
		for(int i = 0, len = size(); i < len; i++)
		{
			Attribute a = get(i);
			ao.add(a.getASN1Object());
		}
		return ao;
	}

	public int size()
	{
		return list.size();
	}
}
