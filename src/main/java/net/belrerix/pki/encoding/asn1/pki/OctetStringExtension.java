/*
 * Holds an extension value that is a single OCTET STRING, either wrapped around raw content bytes
 * or decoded from its encoding.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;

public final class OctetStringExtension extends ExtensionObject {
    public static OctetStringType getASN1Type() {
	return OctetStringType.getInstance();
    }

    private OctetString octs;

    /**
     * The boolean only gives this decoding constructor a signature distinct from the public byte[]
     * one, which stores the bytes as content instead of parsing them.
     */
    private OctetStringExtension(boolean fromByte, byte[] b)
	    throws ASN1Exception {
	this.octs = (OctetString) ASN1Object.decode(b,
		OctetStringType.getInstance());
    }

    public OctetStringExtension(byte[] b) {
	this.octs = new OctetString(b);

    }

    public static OctetStringExtension decode(byte[] b) throws ASN1Exception {
	return (new OctetStringExtension(true, b));
    }

    @Override
    public ASN1Object getASN1Object() {
	return octs;
    }

    public byte[] getValue() {
	return octs.getValue();
    }

}
