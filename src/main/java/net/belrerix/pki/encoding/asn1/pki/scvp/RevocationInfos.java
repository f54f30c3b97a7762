/*
 * Decodes a list of revocation items into RevocationInfo wrappers, which are read through get and
 * size.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * RevocationInfos ::= SEQUENCE SIZE (1..MAX) OF RevocationInfo
 */
public final class RevocationInfos {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPRevocationInfos");

	private ArrayList<RevocationInfo> list = new ArrayList<RevocationInfo>();

	public RevocationInfos(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf))
			throw new PkiException("not RevocationInfos");
		for (int i = 0; i < seqOf.size(); i++)
			list.add(new RevocationInfo((TaggedValue) seqOf.get(i)));
	}

	public RevocationInfo get(int index) {
		// index runs from 0 to size() - 1.
		return list.get(index);
	}

	public int size() {
		return list.size();
	}
}
