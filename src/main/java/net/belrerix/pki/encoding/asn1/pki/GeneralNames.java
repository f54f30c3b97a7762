/*
 * Keeps GeneralName items as TaggedValues in one SequenceOf. It serves both inside other
 * structures and as an extension value that Extension.getExtensionObject decodes. Each get wraps
 * the item in a new GeneralName, and getASN1Object refuses an empty list since the type needs at
 * least one item.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName. It is also the value of the subject and
 * issuer alternative name extensions.
 */
public final class GeneralNames extends ExtensionObject {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("GeneralNames");

	private SequenceOf seqOf;

	public GeneralNames() {
		seqOf = new SequenceOf(type);
	}

	public GeneralNames(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf))
			throw new PkiException("not GeneralNames");
		this.seqOf = seqOf;
	}

	public static GeneralNames decode(byte[] der) throws PkiException {
		// The DER is decoded against the registered type and then checked again by the
		// constructor.
		return new GeneralNames((SequenceOf) ASN1Object.decode(der, type));
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}

	public void add(GeneralName name) throws ASN1Exception {
		// The name's TaggedValue is stored, not the GeneralName wrapper.
		seqOf.add(name.getASN1Object());
	}

	public GeneralName get(int index) throws PkiException {
		return new GeneralName((TaggedValue) seqOf.get(index));
	}

	/**
	 * An empty list is refused: GeneralNames has at least one item.
	 */
	@Override
	public SequenceOf getASN1Object() throws PkiException {
		if (size() == 0)
			throw new PkiException("not GeneralNames");
		return seqOf;
	}

	public int size() {
		return seqOf.size();
	}
}
