/*
 * Wraps a PKIFreeText sequence of UTF8String elements, checked against the registered type on
 * construction; get and size read straight from that sequence, and nothing here changes it.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.UTF8String;

/**
 * PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String (RFC 4210)
 */
public final class PKIFreeText {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("PKIFreeText");

	private SequenceOf seqOf;

	public PKIFreeText(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf))
			throw new PkiException("not PKIFreeText");
		this.seqOf = seqOf;
	}

	public String get(int index) throws PkiException {
		// Each element is cast to UTF8String, relying on the constructor's type check to guarantee
		// that element type.
		return ((UTF8String) seqOf.get(index)).getString();
	}

	public int size() {
		return seqOf.size();
	}

	public SequenceOf getASN1Object() {
		return seqOf;
	}
}
