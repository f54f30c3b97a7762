/*
 * Represents name validation algorithm parameters as a two-element sequence: an algorithm object
 * identifier followed by the names to validate. Instances come from the parts, from a sequence
 * that matches the registered type, or from decoded bytes. The getters rebuild the identifier
 * string and the GeneralNames from positions 0 and 1.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;

public final class NameValidationAlgParms {
	public static final String NVA_DN_COMP_ALG = "1.3.6.1.5.5.7.19.4";
	public static final String NAME_VAL_ALG = "1.3.6.1.5.5.7.19.2";

	private static final SequenceType type;
	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get(
				"SCVPNameValidationAlgParms");
	}

	private Sequence seq;

	/**
	 * The string becomes an ObjectIdentifier and is not limited to the two constants above.
	 */
	public NameValidationAlgParms(String nameComAlgId,
			GeneralNames validationNames) throws PkiException {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(nameComAlgId));
		seq.add(validationNames.getASN1Object());
	}

	/**
	 * Keeps a reference to the given sequence once it passes the type check.
	 */
	public NameValidationAlgParms(Sequence derObj) throws PkiException {
		if (type.match(derObj)) {
			seq = derObj;
		} else {
			throw new PkiException("not NameValidationAlgParms");
		}
	}

	private NameValidationAlgParms(byte[] data) throws ASN1Exception {
		seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static NameValidationAlgParms decode(byte[] data)
			throws ASN1Exception {
		return new NameValidationAlgParms(data);
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public ASN1Object getASN1Object() {
		return seq;
	}

	public String getNameCompAlgId() {
		return ((ObjectIdentifier) seq.get(0)).getString();
	}

	public GeneralNames getValidationNames() throws PkiException {
		return new GeneralNames((SequenceOf) seq.get(1));
	}
}
