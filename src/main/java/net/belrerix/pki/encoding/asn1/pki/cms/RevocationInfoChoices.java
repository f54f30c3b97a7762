/*
 * Collects revocation entries into a SET OF. It is either an empty set to fill with add or a
 * decoded set accepted after a type check, and it is exposed as is for encoding.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

/**
 * RevocationInfoChoices ::= SET OF RevocationInfoChoice
 */
public final class RevocationInfoChoices {

	private static final SetOfType type = (SetOfType) ASN1TypeManager.getInstance().get("RevocationInfoChoices");

	private SetOf set;

	public RevocationInfoChoices() {
		set = new SetOf(type);
	}

	/**
	 * Throws PkiException for a set that does not match the registered type; a set that passes is
	 * kept by reference.
	 */
	public RevocationInfoChoices(SetOf set) throws PkiException {
		if (!type.match(set))
			throw new PkiException("not RevocationInfoChoices");
		this.set = set;
	}

	public void add(RevocationInfoChoice choice) throws ASN1Exception {
		set.add(choice.getASN1Object());
	}

	public SetOf getASN1Object() {
		return set;
	}
}
