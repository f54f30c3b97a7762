package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * CertDigestList ::= SEQUENCE OF CertDigestObj
 *
 * CertDigestObj ::= SEQUENCE{ certType PrintableString, certHash OCTET STRING }
 */
public final class CertDigestList {

    /**
     * The type is looked up by name once, when the class is initialised.
     */
    private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SES_CertDigestList");

    private ArrayList<CertDigestObj> list;
    private SequenceOf seqOf;

    /**
     * Default constructor.
     */
    public CertDigestList() {
        this.list = new ArrayList<CertDigestObj>();
    }

    /**
     * Constructor with underlying ASN1 SequenceOf.
     *
     * @param seqOf The underlying ASN1 SequenceOf.
     * @throws PkiException The exception.
     */
    public CertDigestList(SequenceOf seqOf) throws PkiException {
        this.list = new ArrayList<CertDigestObj>();
        if (!CertDigestList.type.match(seqOf)) {
            throw new PkiException("not SES_CertDigestList");
        }

        int size = seqOf.size();
        for (int i = 0; i < size; i++) {
            ASN1Object obj = seqOf.get(i);
            this.add(new CertDigestObj((Sequence) obj));
        }

        // The decoded sequence is kept and returned by getASN1Object(). Entries added later are
        // not included in it.
        this.seqOf = seqOf;
    }

    /**
     * Constructor.
     *
     * @param encoding The encoding data.
     * @throws PkiException The PkiException.
     */
    private CertDigestList(byte[] encoding) throws PkiException {
        this.list = new ArrayList<CertDigestObj>();
        // There is no separate match() call here. The structure is checked by decoding against the
        // type.
        this.seqOf = (SequenceOf) ASN1Object.decode(encoding, CertDigestList.type);

        int size = this.seqOf.size();
        for (int i = 0; i < size; i++) {
            ASN1Object obj = this.seqOf.get(i);
            this.add(new CertDigestObj((Sequence) obj));
        }
    }

    /**
     * Decode the byte-array to CertDigestList.
     *
     * @param encoding The byte-array.
     * @return The decoded CertDigestList.
     * @throws PkiException The exception.
     */
    public static CertDigestList decode(byte[] encoding) throws PkiException {
        return new CertDigestList(encoding);
    }

    /**
     * Gets the ASN1 type of this class.
     *
     * @return The ASN1 type of this class.
     */
    public static SequenceOfType getASN1Type() {
        return CertDigestList.type;
    }

    /**
     * Add the cert digest.
     *
     * @param certDigest The CertDigestObj to add.
     */
    public void add(CertDigestObj certDigest) {
        // The new entry is not added to a sequence that was already decoded.
        this.list.add(certDigest);
    }

    /**
     * Get the cert digest at the position.
     *
     * @param pos The position of the CertDigestObj.
     * @return The CertDigestObj.
     */
    public CertDigestObj get(int pos) {
        return this.list.get(pos);
    }

    /**
     * Get the underlying ASN.1 SequenceOf object.
     *
     * @return The underlying ASN.1 SequenceOf object.
     * @throws ASN1Exception The exception of encoding.
     */
    public SequenceOf getASN1Object() throws ASN1Exception {
        // A decoded sequence is returned as is. Otherwise a new sequence is built on every call
        // and not stored, unlike in WantBack.
        if (this.seqOf != null) {
            return this.seqOf;
        }
        SequenceOf seqOf = new SequenceOf(CertDigestList.type);

        int size = this.size();
        for (int i = 0; i < size; ++i) {
            seqOf.add(this.get(i).getASN1Object());
        }

        return seqOf;
    }

    /**
     * Get the size of the digest list.
     *
     * @return The size of the digest list.
     */
    public int size() {
        return this.list.size();
    }

}
