package net.belrerix.pki.encoding.asn1.pki.seseal;

import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.PkiException;

/**
 * The information of an electronic stamp: header, esID, property, picture and optional extDatas
 * (SES_SealInfo of GM/T 0031 or GBSES_SealInfo of GB/T 38540, which differ only in the property).
 */
public final class SealInfo {
    private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
    private static final SequenceType type = (SequenceType) manager.get("SES_SealInfo");
    private static final SequenceType gbType = (SequenceType) manager.get("GBSES_SealInfo");
    private Sequence seq;

    public SealInfo(Sequence sequence) throws PkiException {
        if (!type.match(sequence) && !gbType.match(sequence)) {
            throw new PkiException("not SES_SealInfo");
        } else {
            this.seq = sequence;
        }
    }

    public Header getHeader() throws PkiException {
        return new Header((Sequence) this.seq.get(0));
    }

    public ESPropertyInfo getProperty() throws PkiException {
        return new ESPropertyInfo((Sequence) this.seq.get(2));
    }
}
