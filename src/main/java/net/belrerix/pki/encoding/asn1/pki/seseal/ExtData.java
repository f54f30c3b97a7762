/*
 * Wraps one electronic-seal extension entry: an object identifier, a critical flag and an
 * octet-string value, stored in that order in a SES_ExtData sequence. An entry is built from
 * parts, adopted from a sequence that matches the type, or decoded from bytes, and the getters
 * read the sequence directly.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.PkiException;

public final class ExtData {
    private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
    private static final SequenceType type =
            (SequenceType) manager.get("SES_ExtData");
    private Sequence seq;

    public ExtData(String oid, boolean critical, byte[] value) {
        this.seq = new Sequence(type);
        this.seq.add(new ObjectIdentifier(oid));
        if (critical) {
            // The shared Boolean.True and Boolean.False constants are added rather than new
            // objects.
            this.seq.add(net.belrerix.pki.encoding.asn1.Boolean.True);
        } else {
            this.seq.add(net.belrerix.pki.encoding.asn1.Boolean.False);
        }

        this.seq.add(new OctetString(value));
    }

    public ExtData(Sequence sequence) throws PkiException {
        if (!type.match(sequence)) {
            throw new PkiException("not ExtData");
        } else {
            this.seq = sequence;
        }
    }

    private ExtData(byte[] data) throws ASN1Exception {
        this.seq = (Sequence) ASN1Object.decode(data, type);
    }

    public static ExtData decode(byte[] data) throws ASN1Exception {
        return new ExtData(data);
    }

    public static SequenceType getASN1Type() {
        return type;
    }

    public Sequence getASN1Object() {
        return this.seq;
    }

    public byte[] getExtensionValue() {
        // The value is taken from the last position rather than index 2, so it is found even when
        // the sequence holds no critical field.
        return ((OctetString) this.seq.get(this.seq.size() - 1)).getValue();
    }

    public String getOid() {
        return ((ObjectIdentifier) this.seq.get(0)).getString();
    }

    public boolean isCritical() throws PkiException {
        // Looked up by field name; a sequence without it raises PkiException instead of defaulting
        // to false.
        ASN1Object critical = this.seq.get("critical");
        if (critical == null) {
            throw new PkiException("bad Extension,not critical");
        } else {
            return ((net.belrerix.pki.encoding.asn1.Boolean) critical).isTrue();
        }
    }
}
