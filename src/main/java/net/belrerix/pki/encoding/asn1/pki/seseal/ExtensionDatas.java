/*
 * Holds a list of ExtData entries and converts it to and from a SES_ExtensionDatas sequence. When
 * built from a SequenceOf or from decoded bytes, each element is wrapped as an ExtData and the
 * source sequence is kept. getASN1Object returns that stored sequence as it is. An instance made
 * with the no-argument constructor instead gets a fresh sequence assembled from the list on each
 * call.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.ArrayList;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.PkiException;

public final class ExtensionDatas {
    private static final SequenceOfType type =
            (SequenceOfType) ASN1TypeManager.getInstance().get("SES_ExtensionDatas");
    /**
     * Null unless the instance came from a sequence or from bytes.
     */
    private SequenceOf seqOf;
    private ArrayList<ExtData> list;

    public ExtensionDatas() {
        this.list = new ArrayList();
    }

    public ExtensionDatas(SequenceOf sequenceOf) throws PkiException {
        this.list = new ArrayList();
        if (!type.match(sequenceOf)) {
            throw new PkiException("not ExtensionDatas");
        } else {
            int size = sequenceOf.size();

            // Each element is cast to Sequence and passed to ExtData, which throws if it does not
            // match the extension type, so one bad entry fails the whole list.
            for (int i = 0; i < size; ++i) {
                ASN1Object item = sequenceOf.get(i);
                this.add(new ExtData((Sequence) item));
            }

            this.seqOf = sequenceOf;
        }
    }

    private ExtensionDatas(byte[] data) throws PkiException {
        this.list = new ArrayList();
        this.seqOf = (SequenceOf) ASN1Object.decode(data, type);
        int size = this.seqOf.size();

        for (int i = 0; i < size; ++i) {
            ASN1Object item = this.seqOf.get(i);
            this.add(new ExtData((Sequence) item));
        }

    }

    public static ExtensionDatas decode(byte[] data) throws PkiException {
        return new ExtensionDatas(data);
    }

    public static SequenceOfType getASN1Type() {
        return type;
    }

    public void add(ExtData extData) {
        this.list.add(extData);
    }

    public ExtData get(int index) {
        return this.list.get(index);
    }

    /**
     * Linear scan by exact OID string: with duplicate OIDs the earliest entry wins, and null is
     * returned when none matches.
     */
    public ExtData get(String oid) {
        int size = this.size();

        for (int i = 0; i < size; ++i) {
            ExtData extData = this.get(i);

            if (extData.getOid().equals(oid)) {
                return extData;
            }
        }

        return null;
    }

    public SequenceOf getASN1Object() throws ASN1Exception {
        if (this.seqOf != null) {
            return this.seqOf;
        } else {
            SequenceOf sequenceOf = new SequenceOf(type);
            int size = this.size();

            // Entries are added in list order, so the encoded order matches insertion order.
            for (int i = 0; i < size; ++i) {
                sequenceOf.add(this.get(i).getASN1Object());
            }

            return sequenceOf;
        }
    }

    public int size() {
        return this.list.size();
    }
}
