/*
 * Wraps an ASN.1 OtherName SEQUENCE holding a type OID at element 0 and a tagged value at element
 * 1. An instance is built from parts, from a matched Sequence, or by decoding bytes. The getters
 * read those two elements and unwrap the tag, so callers see only the inner value.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class OtherName {
    public final static String UPN_OID = "1.3.6.1.4.1.311.20.2.3";
    public final static String SMTP_UTF8_MAILBOX_OID = "1.3.6.1.5.5.7.8.9";

    private static final SequenceType type = (SequenceType) ASN1TypeManager
	    .getInstance().get("OtherName");

    public static SequenceType getASN1Type() {
	return type;
    }

    /**
     * The tagged wrapper type for element 1, looked up from the same registry as the sequence
     * type.
     */
    private static final TaggedType valueType = (TaggedType) ASN1TypeManager
	    .getInstance().get("OtherName.value");

    private Sequence name;

    public OtherName(String type, ASN1Object value) throws ASN1Exception {
	// The parameter named type hides the static field, so the sequence type is qualified with the
	// class name here.
	this.name = new Sequence(OtherName.type);
	name.add(new ObjectIdentifier(type));
	name.add(new TaggedValue(valueType, value));
    }

    public OtherName(Sequence name) throws PkiException {
	// Only the shape is checked before the Sequence is stored.
	if (!type.match(name))
	    throw new PkiException("not OtherName");
	else
	    this.name = name;

    }

    private OtherName(byte[] b) throws ASN1Exception {
	this.name = (Sequence) ASN1Object.decode(b, type);
    }

    public static OtherName decode(byte[] b) throws ASN1Exception {
	return (new OtherName(b));
    }

    public Sequence getASN1Object() {
	return name;
    }

    public String getType() {
	return ((ObjectIdentifier) name.get(0)).getString();
    }

    public ASN1Object getValue() {
	return ((TaggedValue) name.get(1)).getInnerValue();
    }

}
