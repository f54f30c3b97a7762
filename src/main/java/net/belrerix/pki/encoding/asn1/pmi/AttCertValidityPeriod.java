/*
 * Holds a notBefore/notAfter pair twice: as two GeneralizedTime fields and as the two-element
 * Sequence they make up. Each constructor sets both together, so the getters and getASN1Object
 * agree. The Sequence constructor checks the type and an exact size of 2 before it casts the
 * elements. decode decodes bytes against the registered type and passes the result through that
 * constructor.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class AttCertValidityPeriod {
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("AttCertValidityPeriod");
	private GeneralizedTime notAfterTime;
	private GeneralizedTime notBeforeTime;
	private Sequence value;

	public AttCertValidityPeriod(Date notBefore, Date notAfter) throws ASN1Exception {
		this(new GeneralizedTime(notBefore), new GeneralizedTime(notAfter));
	}

	/**
	 * The order of the two times is not checked, so notAfter may be earlier than notBefore.
	 * Element 0 is always notBefore and element 1 notAfter.
	 */
	public AttCertValidityPeriod(GeneralizedTime notBefore,
			GeneralizedTime notAfter) {
		this.notBeforeTime = notBefore;
		this.notAfterTime = notAfter;

		this.value = new Sequence(type);
		this.value.add(notBefore);
		this.value.add(notAfter);
	}

	public AttCertValidityPeriod(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not AttCertValidityPeriod");
		// Both times are required. A one-element Sequence is rejected here before the cast of
		// element 1 could fail.
		if (seq.size() != 2)
			throw new PkiException("Bad sequence size: " + seq.size());
		this.value = seq;
		this.notBeforeTime = (GeneralizedTime) seq.get(0);
		this.notAfterTime = (GeneralizedTime) seq.get(1);
	}

	public static AttCertValidityPeriod decode(byte[] encode)
			throws PkiException {
		ASN1Object obj = ASN1Object.decode(encode, type);
		if (!type.match(obj))
			throw new PkiException("not AttCertValidityPeriod");
		return new AttCertValidityPeriod((Sequence) obj);
	}

	public static SequenceType getASN1Type() {
		return type;
	}
	
	public ASN1Object getASN1Object() {
		return this.value;
	}

	/**
	 * Converts on each call, so a time that can't be turned into a Date fails here with
	 * ASN1Exception rather than at construction.
	 */
	public Date getNotAfterTime() throws ASN1Exception {
		return this.notAfterTime.getTime();
	}

	public Date getNotBeforeTime() throws ASN1Exception {
		return this.notBeforeTime.getTime();
	}

}
