package net.belrerix.pki.encoding.asn1.pki.seseal;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * ESPictureInfo ::= SEQUENCE{ pictureType IA5String, Data OCTET STRING, width INTEGER,
 * height INTEGER }
 */
public final class ESPictureInfo {

    /**
     * Holds a seal picture as pictureType, data, width and height, in that fixed order.
     */
    private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
    private static final SequenceType type = (SequenceType) ESPictureInfo.manager.get("SES_ESPictureInfo");

    /**
     * Decode the byte-array.
     *
     * @param encoding The byte-array.
     * @return The decoded picture info.
     * @throws ASN1Exception The exception.
     */
    public static ESPictureInfo decode(byte[] encoding) throws ASN1Exception {
        return new ESPictureInfo(encoding);
    }

    /**
     * Get the ASN1 type.
     *
     * @return The ASN1 type of this class.
     */
    public static SequenceType getASN1Type() {
        return ESPictureInfo.type;
    }

    private Sequence seq;

    /**
     * Constructor.
     *
     * @param pictureType The picture type.
     * @param data The data of the picture.
     * @param width The width of the picture.
     * @param height The height of the picture.
     * @throws ASN1Exception The exception.
     */
    public ESPictureInfo(String pictureType, byte[] data, int width, int height) throws ASN1Exception {
        // The getters read fields by position (0 to 3), so this order must match them. Width and
        // height are not range-checked and are encoded as given.
        this.seq = new Sequence(ESPictureInfo.type);
        this.seq.add(new IA5String(pictureType));
        this.seq.add(new OctetString(data));
        this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(width));
        this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(height));
    }

    /**
     * Constructor.
     *
     * @param sequence The underlying ASN1 sequence.
     * @throws PkiException The exception.
     */
    public ESPictureInfo(Sequence sequence) throws PkiException {
        // This check guards the casts done later in the getters.
        if (!ESPictureInfo.type.match(sequence)) {
            throw new PkiException("not SES_ESPictrueInfo");
        }
        this.seq = sequence;
    }

    /**
     * Constructor.
     *
     * @param encoding The byte-array.
     * @throws ASN1Exception The exception.
     */
    private ESPictureInfo(byte[] encoding) throws ASN1Exception {
        // There is no separate match() call here. The structure is checked by decoding against the
        // type.
        this.seq = (Sequence) ASN1Object.decode(encoding, ESPictureInfo.type);
    }

    /**
     * Get the underlying ASN1 sequence.
     *
     * @return The underlying ASN1 sequence.
     */
    public Sequence getASN1Object() {
        return this.seq;
    }

    /**
     * Get the data of the picture.
     *
     * @return The data of the picture.
     */
    public byte[] getData() {
        OctetString elementDataData = (OctetString) this.seq.get(1);
        return elementDataData.getValue();
    }

    /**
     * Get the height of the picture.
     *
     * @return The height of the picture.
     * @throws PkiException The exception.
     */
    public int getHeight() throws PkiException {
        net.belrerix.pki.encoding.asn1.Integer elementPicHeight = (net.belrerix.pki.encoding.asn1.Integer) this.seq.get(3);
        // Height is at position 3 and width at position 2, following the constructor's order.
        return elementPicHeight.getIntegerValue();
    }

    /**
     * Get the picture type.
     *
     * @return picture type.
     * @throws ASN1Exception The exception.
     */
    public String getType() throws ASN1Exception {
        IA5String elementPictureTypeIA5 = (IA5String) this.seq.get(0);
        return elementPictureTypeIA5.getString();
    }

    /**
     * Get the width of the picture.
     *
     * @return The width of the picture.
     * @throws PkiException The exception.
     */
    public int getWidth() throws PkiException {
        net.belrerix.pki.encoding.asn1.Integer elementPicWidth = (net.belrerix.pki.encoding.asn1.Integer) this.seq.get(2);
        return elementPicWidth.getIntegerValue();
    }

}
