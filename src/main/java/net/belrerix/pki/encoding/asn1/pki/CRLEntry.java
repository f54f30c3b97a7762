/*
 * Wraps one revoked-certificate record as a Sequence whose positions 0, 1 and 2 hold the serial
 * INTEGER, the revocation Time and the optional extensions. It is made by checking an existing
 * Sequence, by decoding DER, or by assembling values. The getters read fields straight from the
 * wrapped Sequence by position.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;
import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.PkiException;

/**
 * <p>CRLEntry ::=SEQUENCE {
        userCertificate         CertificateSerialNumber,
        revocationDate          Time,
        crlEntryExtensions      IMPLICIT Extensions OPTIONAL
                                -- if present, MUST be v2
}
</p>
 * 
 */
public final class CRLEntry {
    private static final SequenceType type;
    private Sequence entry;
    
    public CRLEntry(final Sequence entry) throws PkiException {
        if (!CRLEntry.type.match(entry)) {
            throw new PkiException("bad crl entry");
        }
        this.entry = entry;
    }
    
    private CRLEntry(final byte[] der) throws ASN1Exception {
        this.entry = (Sequence)ASN1Object.decode(der, CRLEntry.type);
    }
    
    /**
     * BigInteger reads the serial bytes as a big-endian two's-complement number, so {0x00, 0x80}
     * gives 128 while {0x80} alone gives -128.
     */
    public CRLEntry(final byte[] userCertificateSerialnumber, final Date revocationDate, final Extensions crlEntryExtensions) throws ASN1Exception {
        this.entry = new Sequence(CRLEntry.type);
        this.entry.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(userCertificateSerialnumber)));
        this.entry.add(new Time(revocationDate).getASN1Object());
        // Without extensions the sequence keeps only two elements, and getExtensions treats a null
        // third element as absent.
        if (crlEntryExtensions != null) {
            this.entry.add(crlEntryExtensions.getASN1Object());
        }
    }
    
    public static CRLEntry decode(final byte[] der) throws ASN1Exception {
        return new CRLEntry(der);
    }
    
    public static SequenceType getASN1Type() {
        return CRLEntry.type;
    }
    
    public Sequence getASN1Object() {
        return this.entry;
    }
    
    public Extensions getExtensions() throws PkiException {
        final ASN1Object object = this.entry.get(2);
        if (object == null) {
            return null;
        }
        return new Extensions((SequenceOf)object);
    }
    
    public Date getRevocationDate() throws PkiException {
        return new Time(this.entry.get(1)).getTime();
    }
    
    /**
     * Returns the content octets of the stored INTEGER, not a number; the cast fails if element 0
     * is not an Integer.
     */
    public byte[] getSerialNumber() {
        return ((net.belrerix.pki.encoding.asn1.Integer)this.entry.get(0)).getContentEncode();
    }
    
    static {
        type = (SequenceType)ASN1TypeManager.getInstance().get("CRLEntry");
    }
}
