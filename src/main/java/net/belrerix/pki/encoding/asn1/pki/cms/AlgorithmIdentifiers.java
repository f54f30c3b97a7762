/*
 * Keeps a SET OF digest algorithm identifiers. add stores each identifier's ASN.1 sequence in the
 * set, get rewraps the stored sequence at an index, and getASN1Object exposes the set itself for
 * encoding.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * DigestAlgorithmIdentifiers ::= SET OF DigestAlgorithmIdentifier
 */
public final class AlgorithmIdentifiers {

	private static final SetOfType type = (SetOfType) ASN1TypeManager.getInstance().get("DigestAlgorithmIdentifiers");

	private SetOf set = new SetOf(type);

	public void add(AlgorithmIdentifier id) throws ASN1Exception {
		set.add(id.getASN1Object());
	}

	/**
	 * Builds a new wrapper on each call; the index is passed straight to the set.
	 */
	public AlgorithmIdentifier get(int i) {
		return new AlgorithmIdentifier((Sequence) set.get(i));
	}

	public int size() {
		return set.size();
	}

	public SetOf getASN1Object() {
		return set;
	}
}
