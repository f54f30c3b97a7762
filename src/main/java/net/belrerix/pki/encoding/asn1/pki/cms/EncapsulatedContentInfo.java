/*
 * Wraps the content type and optional content pair used inside CMS structures. It is either built
 * from an OID string and content, or adopted from a decoded sequence after a check against the
 * registered type. Byte content becomes an OCTET STRING placed under explicit context tag 0, and
 * getTbs unwraps that same tag to hand the bytes back.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * EncapsulatedContentInfo ::= SEQUENCE { eContentType ContentType,
 * eContent [0] EXPLICIT OCTET STRING OPTIONAL }
 */
public final class EncapsulatedContentInfo {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("EncapsulatedContentInfo");

	private Sequence seq;

	/**
	 * Without eContent, as a detached signature has it.
	 */
	public EncapsulatedContentInfo(String contentType) {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(contentType));
	}

	public EncapsulatedContentInfo(String contentType, byte[] content) throws ASN1Exception {
		this(contentType, new OctetString(content));
	}

	public EncapsulatedContentInfo(String contentType, ASN1Object content) throws ASN1Exception {
		this(contentType);
		// Runs after the one-argument constructor, so eContent always follows eContentType; the
		// false flag makes the tag explicit.
		seq.add(new TaggedValue(ASN1Object.Context, 0, false, content));
	}

	public EncapsulatedContentInfo(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not EncapsulatedContentInfo");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public String getContentType() {
		return ((ObjectIdentifier) seq.get(0)).getString();
	}

	/**
	 * @return eContent的值，没有eContent时返回null
	 */
	public byte[] getTbs() {
		ASN1Object o = seq.get("eContent");
		if (o == null)
			return null;
		// Expects an OCTET STRING inside the tag, as the byte[] constructor writes it; any other
		// inner type makes the cast throw.
		return ((OctetString) ((TaggedValue) o).getInnerValue()).getValue();
	}
}
