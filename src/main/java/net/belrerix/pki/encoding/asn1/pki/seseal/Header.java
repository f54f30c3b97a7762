/*
 * Wraps the header of an electronic stamp: an IA5String identifier, an integer version and an
 * IA5String vid, in that order in a SES_Header sequence. Building from parts always writes the
 * identifier "ES". Adopting or decoding keeps whatever identifier the sequence holds, and
 * isSEStamp checks it.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.math.BigInteger;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.PkiException;

public final class Header {
    private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
    private static final SequenceType type =
            (SequenceType) manager.get("SES_Header");
    private Sequence seq;

    public Header(int version, String vid) throws ASN1Exception {
        this.seq = new Sequence(type);
        this.seq.add(new IA5String("ES"));
        this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
        this.seq.add(new IA5String(vid));
    }

    public Header(Sequence sequence) throws PkiException {
        // Only the structure is matched here; the identifier text is not checked.
        if (!type.match(sequence)) {
            throw new PkiException("not SES_Header");
        } else {
            this.seq = sequence;
        }
    }

    private Header(byte[] data) throws ASN1Exception {
        this.seq = (Sequence) ASN1Object.decode(data, type);
    }

    public static Header decode(byte[] data) throws ASN1Exception {
        return new Header(data);
    }

    public static SequenceType getASN1Type() {
        return type;
    }

    public Sequence getASN1Object() {
        return this.seq;
    }

    public String getId() throws ASN1Exception {
        return ((IA5String) this.seq.get(0)).getString();
    }

    public int getVersion() throws PkiException {
        return ((net.belrerix.pki.encoding.asn1.Integer) this.seq.get(1)).getIntegerValue();
    }

    /**
     * Gives the stored BigInteger without the conversion to int that getVersion performs.
     */
    public BigInteger getVersionValue() {
        return ((net.belrerix.pki.encoding.asn1.Integer) this.seq.get(1)).getValue();
    }

    public String getVid() throws ASN1Exception {
        return ((IA5String) this.seq.get(2)).getString();
    }

    public boolean isSEStamp() {
        boolean result;
        // A PkiException from reading the identifier is treated as not a stamp rather than passed
        // on.
        try {
            result = this.getId().equals("ES");
        } catch (PkiException e) {
            result = false;
        }

        return result;
    }
}
