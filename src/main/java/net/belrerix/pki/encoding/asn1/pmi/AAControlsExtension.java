/*
 * Wraps an AAControls extension value in a single ASN.1 Sequence of the "AAControls" type from
 * ASN1TypeManager, either built from Java values or decoded from bytes. Every getter reads its
 * field back from that Sequence by name, so built and decoded instances answer the same way.
 * Attribute lists are stored as context-tagged SEQUENCE OF object identifiers; getOids turns OID
 * strings into that form and getAttrs turns it back into strings.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.ExtensionObject;

public final class AAControlsExtension extends ExtensionObject {
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("AAControls");
	private Sequence seq;

	/**
	 * Fields are added in schema order: optional pathLenConstraint, optional [0] permitted list,
	 * optional [1] excluded list, then the boolean. A negative pathLenConstraint leaves the field
	 * out, and a null list leaves its tagged field out. An empty list is still encoded as an empty
	 * SEQUENCE OF.
	 */
	public AAControlsExtension(int pathLenConstraint,
			List<String> permittedAttrs, List<String> excludedAttrs,
			boolean permitUnSpecified) throws ASN1Exception {
		this.seq = new Sequence(type);
		if (pathLenConstraint >= 0)
			this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(pathLenConstraint));
		if (permittedAttrs != null)
			this.seq.add(new TaggedValue(ASN1Object.Context, 0, true, getOids(permittedAttrs)));
		if (excludedAttrs != null)
			this.seq.add(new TaggedValue(ASN1Object.Context, 1, true, getOids(excludedAttrs)));
		this.seq.add(net.belrerix.pki.encoding.asn1.Boolean.valueOf(permitUnSpecified));
	}

	private AAControlsExtension(byte[] bytes) throws ASN1Exception {
		this.seq = (Sequence)ASN1Object.decode(bytes, type);
	}
	
	public static AAControlsExtension decode(byte[] bytes) throws ASN1Exception {
		return new AAControlsExtension(bytes);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
	/**
	 * Returns null when the tagged field is absent. A present but empty list gives an empty
	 * ArrayList, so callers can tell the two apart. Each element is cast to ObjectIdentifier.
	 */
	private ArrayList<String> getAttrs(TaggedValue attrList) {
		if (attrList == null)
			return null;
		ArrayList<String> ret = new ArrayList<String>();
		SequenceOf seqof = (SequenceOf)attrList.getInnerValue();
		for (int i = 0, size = seqof.size(); i < size; i++)
			ret.add(((ObjectIdentifier)seqof.get(i)).getString());
		return ret;
	}
	
	/**
	 * Each string goes through the ObjectIdentifier constructor, so a malformed OID string fails
	 * here with ASN1Exception before anything is added to the Sequence.
	 */
	private SequenceOf getOids(List<String> oids) throws ASN1Exception {
		SequenceOf seqof = new SequenceOf(new SequenceOfType(ObjectIdentifierType.getInstance()));
		for (String oid : oids)
			seqof.add(new ObjectIdentifier(oid));
		return seqof;
	}
	
	@Override
	public ASN1Object getASN1Object() {
		return this.seq;
	}

	public ArrayList<String> getExcludedAttrs() {
		return getAttrs((TaggedValue)this.seq.get("excludedAttrs"));
	}
	
	/**
	 * Returns -1 when the field is absent, which matches the constructor, where any negative value
	 * omits the field. A stored negative value throws instead of being returned, so -1 always
	 * means absent.
	 */
	public int getPathLenConstraint() throws PkiException {
		ASN1Object obj = this.seq.get("pathLenConstraint");
		if (null == obj)
			return -1;
		int ret = ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
		if (ret < 0)
			throw new PkiException("pathLenConstraint < 0");
		return ret;
	}

	/**
	 * The boolean is always present in a built instance, because the constructor always adds it.
	 */
	public boolean getPermitUnSpecified() {
		return ((net.belrerix.pki.encoding.asn1.Boolean)this.seq.get("permitUnSpecified")).isTrue();
	}

	public ArrayList<String> getPermittedAttrs() {
		return getAttrs((TaggedValue)this.seq.get("permittedAttrs"));
	}
}
