/*
 * Keeps Extension Sequences in one SequenceOf and wraps each item in a new Extension when it is
 * read. The list is not handed out while empty, since the type needs at least one item.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension
 */
public final class Extensions {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("Extensions");

	private SequenceOf seqOf;

	public Extensions() {
		seqOf = new SequenceOf(type);
	}

	/**
	 * The list is checked against the Extensions type before it is kept.
	 */
	public Extensions(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf))
			throw new PkiException("not Extensions");
		this.seqOf = seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}

	public void add(Extension ext) throws ASN1Exception {
		seqOf.add(ext.getASN1Object());
	}

	/**
	 * Each call makes a new wrapper, and that wrapper checks the item again.
	 */
	public Extension get(int index) throws PkiException {
		return new Extension((Sequence) seqOf.get(index));
	}

	/**
	 * @return 该OID的扩展，不存在时返回null
	 */
	public Extension get(String oid) throws PkiException {
		// This is a linear scan, so with duplicate OIDs the first one found is returned.
		for (int i = 0; i < size(); i++) {
			Extension ext = get(i);
			if (ext.getOid().equals(oid))
				return ext;
		}
		return null;
	}

	/**
	 * An empty list is refused: Extensions has at least one item.
	 */
	public SequenceOf getASN1Object() throws ASN1Exception {
		if (size() == 0)
			throw new ASN1Exception("not Extensions");
		return seqOf;
	}

	public int size() {
		return seqOf.size();
	}
}
