/*
 * Holds an out-of-band certificate hash: a SEQUENCE with an optional context-tagged hash algorithm
 * [0] and certificate id [1], followed by a mandatory BIT STRING hash value, kept as an ASN1Data.
 * Objects are built from a matched Sequence, from parts, or from encoded bytes. The getters read
 * fields by path and return null for absent optional ones.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/*
 OOBCertHash ::= SEQUENCE {
       hashAlg           [0] AlgorithmIdentifier     OPTIONAL,
       certId            [1] CertId                  OPTIONAL,
       hashVal               BIT STRING
       -- hashVal is calculated over the Der encoading of the

       -- self-signed certificate with the identifier certID.
  }
 */
public final class OOBCertHash {
    private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("OOBCertHash");

    public OOBCertHash(Sequence seq) throws PkiException {
        if (!type.match(seq))
            throw new PkiException("bad OOBCertHash");
        this.data = new ASN1Data("OOBCertHash", seq);
    }
    
    /**
     * Only hashVal is required. The optional tagged fields are added first when present, so
     * hashVal always ends the sequence as the schema orders it.
     */
    public OOBCertHash(AlgorithmIdentifier hashAlg, CertId certId, BitString hashVal) throws PkiException {
        if (hashVal == null)
            throw new PkiException("hashVal is NULL");
        Sequence seq = new Sequence(type);
        if (hashAlg != null) {
            seq.add(new TaggedValue(ASN1Object.Context, 0, false, hashAlg.getASN1Object()));
        }
        if (certId != null) {
            seq.add(new TaggedValue(ASN1Object.Context, 1, false, certId.getASN1Object()));
        }
        seq.add(hashVal);
        this.data = new ASN1Data("OOBCertHash", seq);
    }
    
    /**
     * Wraps raw hash bytes as a BIT STRING with 0 unused bits, the form getHashVal accepts when
     * reading back.
     */
    public OOBCertHash(AlgorithmIdentifier hashAlg, CertId certId, byte[] hashVal) throws PkiException {
        this(hashAlg, certId, new BitString(0, hashVal));
    }
    
    private OOBCertHash(byte[] encoded) throws ASN1Exception {
        Sequence seq = (Sequence) ASN1Object.decode(encoded, type);
        this.data = new ASN1Data("OOBCertHash", seq);
    }
    
    public static OOBCertHash decode(byte[] encoded) throws ASN1Exception {
        return new OOBCertHash(encoded);
    }
    
    public static SequenceType getASN1Type() {
        return type;
    }
    
    private ASN1Data data;
    
    public Sequence getASN1Object() {
        return (Sequence) this.data.getValue();
    }
    
    public CertId getCertId() throws PkiException {
        ASN1Object obj = this.data.getValue("certId.value");
        if (obj == null)
            return null;
        return new CertId((Sequence) obj);
    }
    
    public AlgorithmIdentifier getHashAlg() {
        ASN1Object obj = this.data.getValue("hashAlg.value");
        if (obj == null)
            return null;
        return new AlgorithmIdentifier((Sequence) obj);
    }
    
    /**
     * 获取哈希值原始数据
     */
    public byte[] getHashVal() throws PkiException {
        BitString bs = getHashValObject();
        if (bs.getUnusedBits() != 0)
            throw new PkiException("hashVal has unusedbits");
        return bs.getValue();
    }
    
    /**
     * 获取哈希值的BitString值
     */
    public BitString getHashValObject() {
        // Read by field name rather than by position, because the optional fields before hashVal
        // shift its index; since hashVal is mandatory, the result is not null-checked.
        return (BitString) this.data.getValue("hashVal");
    }
}
