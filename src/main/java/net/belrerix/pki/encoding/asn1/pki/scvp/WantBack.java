package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * Enables the client to specify the type(s) of data requested.
 */
public final class WantBack {

    public static final String AA_CERT_PATH = "1.3.6.1.5.5.7.18.5";
    public static final String AA_REVOCATION_INFO = "1.3.6.1.5.5.7.18.6";
    public static final String AC_CERT = "1.3.6.1.5.5.7.18.11";
    public static final String AC_REVOCATION_INFO = "1.3.6.1.5.5.7.18.7";
    public static final String PKC_ALL_CERT_PATHS = "1.3.6.1.5.5.7.18.12";
    public static final String PKC_BEST_CERT_PATH = "1.3.6.1.5.5.7.18.1";
    public static final String PKC_CAS_REVOCATION_INFO = "1.3.6.1.5.5.7.18.14";
    public static final String PKC_CERT = "1.3.6.1.5.5.7.18.10";
    public static final String PKC_EE_REVOCATION_INFO = "1.3.6.1.5.5.7.18.13";
    public static final String PKC_PUBLIC_KEY_INFO = "1.3.6.1.5.5.7.18.4";
    public static final String PKC_REVOCATION_INFO = "1.3.6.1.5.5.7.18.2";
    public static final String RELAYED_RESPONSES = "1.3.6.1.5.5.7.18.9";

    /**
     * The type is looked up by name once, when the class is initialised, and shared by every
     * instance.
     */
    private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPWantBack");
    private ArrayList<String> list;
    private SequenceOf seqOf;

    /**
     * Creates a list holding one OID. More OIDs can be appended with add().
     */
    public WantBack(String oid) {
        this.list = new ArrayList<String>();
        this.add(oid);
    }

    /**
     * Constructor
     *
     * @param seqOf The underlying ans1 object.
     * @throws PkiException The exception.
     */
    public WantBack(SequenceOf seqOf) throws PkiException {
        this.list = new ArrayList<String>();
        // The type is checked before the elements are cast, so every element below is taken to be
        // an ObjectIdentifier.
        if (!WantBack.type.match(seqOf)) {
            throw new PkiException("not WantBack");
        }

        int size = seqOf.size();
        for (int i = 0; i < size; i++) {
            ObjectIdentifier oid = (ObjectIdentifier) seqOf.get(i);
            this.add(oid.getString());
        }

        // The decoded sequence is kept, so getASN1Object() returns it unchanged instead of
        // re-encoding the list.
        this.seqOf = seqOf;
    }

    /**
     * Decode a byte-array to a WantBack.
     *
     * @param encoding The byte-array.
     * @return The decoded WantBack.
     * @throws PkiException The exception.
     */
    public static WantBack decode(byte[] encoding) throws PkiException {
        SequenceOf seqOf = (SequenceOf) ASN1Object.decode(
                encoding, WantBack.type);
        return new WantBack(seqOf);
    }

    /**
     * Get the type of ASN1.
     *
     * @return The asn1 type.
     */
    public static SequenceOfType getASN1Type() {
        return WantBack.type;
    }

    /**
     * Add a want back OID.
     *
     * @param wantBack The want back OID to add.
     */
    public void add(String wantBack) {
        // The instance is discarded. It is constructed only to parse the OID text before it is
        // stored.
        new ObjectIdentifier(wantBack);

        this.list.add(wantBack);
    }

    /**
     * Get the want back OID at the position.
     *
     * @param pos The position.
     * @return The want back OID at the position.
     */
    public String get(int pos) {
        return this.list.get(pos);
    }

    /**
     * Get the underlying ASN1 object.
     *
     * @return The underlying ASN1 object.
     * @throws ASN1Exception The exception.
     */
    public SequenceOf getASN1Object() throws ASN1Exception {
        // Once a sequence exists, from decoding or an earlier call, it is returned as is. OIDs
        // added after that are not included in it.
        if (this.seqOf != null) {
            return this.seqOf;
        }

        SequenceOf seqOf = new SequenceOf(WantBack.type);

        int size = this.size();

        for (int index = 0; index < size; index++) {
            seqOf.add(new ObjectIdentifier(this.get(index)));
        }

        this.seqOf = seqOf;

        return seqOf;
    }

    /**
     * Get the number of want back OID.
     *
     * @return The number of want back OIDs.
     */
    public int size() {
        return this.list.size();
    }
}
