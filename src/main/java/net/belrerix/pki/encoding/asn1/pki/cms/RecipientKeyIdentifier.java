/*
 * Wraps a subject key identifier with its optional date and other attribute, built from parts or
 * adopted from a decoded sequence after a type check. getSubjectKeyIdentifier supplies the bytes
 * that key agreement recipient matching compares.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * RecipientKeyIdentifier ::= SEQUENCE { subjectKeyIdentifier SubjectKeyIdentifier,
 * date GeneralizedTime OPTIONAL, other OtherKeyAttribute OPTIONAL }
 */
public final class RecipientKeyIdentifier {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("RecipientKeyIdentifier");

	private Sequence seq;

	/**
	 * @param date 可为null
	 * @param other 可为null
	 */
	public RecipientKeyIdentifier(byte[] subjectKeyIdentifier, GeneralizedTime date, OtherKeyAttribute other) {
		seq = new Sequence(type);
		seq.add(new OctetString(subjectKeyIdentifier));
		// Optional fields are appended in definition order; when only other is given it lands at
		// position 1, right after the identifier.
		if (date != null)
			seq.add(date);
		if (other != null)
			seq.add(other.getASN1Object());
	}

	public RecipientKeyIdentifier(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not RecipientKeyIdentifier");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public byte[] getSubjectKeyIdentifier() {
		// The identifier sits at position 0 in both the built and the decoded forms.
		return ((OctetString) seq.get(0)).getValue();
	}
}
