package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/*
 PBMParameter ::= SEQUENCE {
       salt                    OCTET STRING,
       -- note:  implementations MAY wish to limit acceptable sizes
       -- of this string to values appropriate for their environment
       -- in order to reduce the risk of denial-of-service attacks
       owf                     AlgorithmIdentifier,
       -- AlgId for a one-way function (SHA-1 recommended)
       iterationCount          INTEGER,
       -- number of times the OWF is applied
       -- note:  implementations MAY wish to limit acceptable sizes
       -- of this integer to values appropriate for their environment
       -- in order to reduce the risk of denial-of-service attacks
       mac                     AlgorithmIdentifier
       -- the MAC AlgId (e.g., DES-MAC, Triple-DES-MAC [PKCS11],
   }   -- or HMAC [RFC2104, RFC2202])
 */
public final class PBMParameter {
    public final static String OID = "1.2.840.113533.7.66.13";
    private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PBMParameter");

    /**
     * Keeps the given sequence itself after the schema check.
     */
    public PBMParameter(Sequence seq) throws PkiException {
        if (!type.match(seq))
            throw new PkiException("bad PBMParameter");
        this.seq = seq;
    }

    private PBMParameter(byte[] encoded) throws ASN1Exception {
        this.seq = (Sequence) ASN1Object.decode(encoded, type);
    }

    /**
     * An empty salt is accepted; only null is refused. iterationCount must be at least 1.
     */
    public PBMParameter(byte[] salt, AlgorithmIdentifier owf, int iterationCount, AlgorithmIdentifier mac)
            throws PkiException {
        if (salt == null)
            throw new PkiException("salt is NULL");
        if (owf == null)
            throw new PkiException("owf is NULL");
        if (iterationCount <= 0)
            throw new PkiException("iterationCount<=0");
        if (mac == null)
            throw new PkiException("mac is NULL");
        // Order must be salt, owf, iterationCount, mac. The getters read fields by position.
        seq = new Sequence(type);
        seq.add(new OctetString(salt));
        seq.add(owf.getASN1Object());
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(iterationCount));
        seq.add(mac.getASN1Object());
    }

    public static PBMParameter decode(byte[] encoded) throws ASN1Exception {
        return new PBMParameter(encoded);
    }

    public static SequenceType getASN1Type() {
        return type;
    }

    /**
     * Every field is mandatory, so positions 0 to 3 never shift. This is why the getters use fixed
     * indexes.
     */
    private Sequence seq;

    /**
     * Returns the internal sequence directly, so changes made through it change this object.
     */
    public Sequence getASN1Object() {
        return this.seq;
    }

    public int getIterationCount() throws PkiException {
        // Index 2 is iterationCount.
        net.belrerix.pki.encoding.asn1.Integer obj = (net.belrerix.pki.encoding.asn1.Integer) this.seq.get(2);
        return obj.getIntegerValue();
    }

    /**
     * Index 3 is mac.
     */
    public AlgorithmIdentifier getMac() {
        ASN1Object obj = this.seq.get(3);
        return new AlgorithmIdentifier((Sequence) obj);
    }

    /**
     * Index 1 is owf.
     */
    public AlgorithmIdentifier getOwf() {
        ASN1Object obj = this.seq.get(1);
        return new AlgorithmIdentifier((Sequence) obj);
    }

    public byte[] getSalt() {
        return ((OctetString) this.seq.get(0)).getValue();
    }
}
