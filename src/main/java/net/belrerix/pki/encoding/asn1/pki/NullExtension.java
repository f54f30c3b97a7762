/*
 * Models an extension whose value is the ASN.1 NULL and holds no state.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.NullType;

public final class NullExtension extends ExtensionObject {
    public static NullType getASN1Type() {
	return NullType.getInstance();
    }

    /**
     * Decoding only checks that the bytes are a NULL; the result is discarded, since getASN1Object
     * always returns the shared Null instance.
     */
    private NullExtension(byte[] b) throws ASN1Exception {
	ASN1Object.decode(b, NullType.getInstance());
    }

    public NullExtension() {

    }

    public static NullExtension decode(byte[] b) throws ASN1Exception {
	return (new NullExtension(b));
    }

    @Override
    public ASN1Object getASN1Object() {
	return Null.getInstance();
    }

}
