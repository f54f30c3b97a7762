/*
 * Holds a certificate's revocation time and optional reason code as a sequence: the time, then an
 * optional [0]-tagged enumerated reason. Whether a reason is present is inferred only from the
 * sequence having two elements. Instances are built from a date and reason, decoded from DER, or
 * wrapped from a sequence checked against the type.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class RevokedInfo {
    private static final SequenceType type=(SequenceType)ASN1TypeManager.getInstance().get("OCSPRevokedInfo");

    private Sequence seq;

    private RevokedInfo(byte[] der) throws ASN1Exception {
        this.seq=(Sequence)ASN1Object.decode(der,type);
    }

    public RevokedInfo(Date revocationTime,int reason) throws ASN1Exception {
        // The two-argument form passes false for useUTC.
        this(revocationTime,false,reason);
    }

    public RevokedInfo(Date revocationTime,boolean useUTC,int reason) throws ASN1Exception {
        this.seq=new Sequence(type);
        this.seq.add(new GeneralizedTime(revocationTime,useUTC));
        // A negative reason omits the element. For example, reason -1 gives a one-element
        // sequence, and getRevocationReason then returns -1, so that value round-trips.
        if (reason>=0) {
            // [0] EXPLICIT revocationReason
            TaggedValue val=new TaggedValue(ASN1Object.Context,0,false,new Enumerated(reason));
            this.seq.add(val);
        }

    }

    public RevokedInfo(Sequence seq) throws PkiException {
        if (!type.match(seq)) {
            throw new PkiException("not RevokedInfo");
        }
        this.seq=seq;
    }

    public static RevokedInfo decode(byte[] der) throws ASN1Exception {
        return new RevokedInfo(der);
    }

    public static SequenceType getASN1Type() {
        return type;
    }

    public ASN1Object getASN1Object() {
        return this.seq;
    }

    public int getRevocationReason() throws PkiException {
        // -1 is the sentinel for "no reason present", matching how the constructor omits negative
        // reasons.
        if (this.seq.size()!=2)
            return -1;
        // Element 1 is the [0] wrapper, and the reason enumerated is its inner value.
        TaggedValue val=(TaggedValue)this.seq.get(1);
        Enumerated e=(Enumerated)val.getInnerValue();
        return e.getIntegerValue();
    }

    public Date getRevocationTime() throws ASN1Exception {
        // Element 0 is always the revocation time in every form built here.
        GeneralizedTime t=(GeneralizedTime)this.seq.get(0);
        return t.getTime();
    }

    public boolean hasRevocationReason() {
        return this.seq.size()==2;
    }
}
