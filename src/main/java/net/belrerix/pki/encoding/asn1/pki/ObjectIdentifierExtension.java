/*
 * Holds an extension value that is a single OBJECT IDENTIFIER, either decoded from bytes or built
 * from a dotted string. It exposes the value as the ASN.1 object or as its string form.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;

public final class ObjectIdentifierExtension extends ExtensionObject {

    public static ObjectIdentifierType getASN1Type() {
	return ObjectIdentifierType.getInstance();
    }

    private ObjectIdentifier oid;

    /**
     * This byte-array constructor is private and reached only through decode, which keeps it apart
     * from the public String constructor.
     */
    private ObjectIdentifierExtension(byte[] b) throws ASN1Exception {
	this.oid = (ObjectIdentifier) ASN1Object.decode(b,
		ObjectIdentifierType.getInstance());
    }

    public static ObjectIdentifierExtension decode(byte[] b)
	    throws ASN1Exception {
	return (new ObjectIdentifierExtension(b));
    }

    public ObjectIdentifierExtension(String oid) {
	this.oid = new ObjectIdentifier(oid);
    }

    @Override
    public ASN1Object getASN1Object() {
	return oid;
    }

    public String getString() {
	return oid.getString();
    }

}
