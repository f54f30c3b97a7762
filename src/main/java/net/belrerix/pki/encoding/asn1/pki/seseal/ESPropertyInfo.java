/*
 * Wraps the property-information sequence of an electronic stamp in one of two layouts. The GM/T
 * 0031 layout (stampType 1) holds certificates and UTCTime dates. The GB/T 38540 layout (stampType
 * 2) adds a cert-list-type integer at index 2 and uses GeneralizedTime. Constructors either build
 * the sequence field by field or adopt a matched or decoded one, and they fix stampType and
 * certListType once. Every getter then reads seq by fixed index, picking index and time class from
 * stampType, so the element order the constructors write must stay in step with the getters.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.UTCTime;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.PkiException;

public final class ESPropertyInfo {
    /**
     * Values of the cert-list-type integer in the GB layout; the GM layout has no such field and
     * is always treated as CERTLIST_TYPE_CERT.
     */
    public static final int CERTLIST_TYPE_CERT = 1;
    public static final int CERTLIST_TYPE_CERTDIGEST = 2;
    private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
    private static final SequenceType type =
            (SequenceType) manager.get("SES_ESPropertyInfo");
    private static final SequenceType gbType =
            (SequenceType) manager.get("GBSES_ESPropertyInfo");
    /**
     * Decides which of getCertList and getCertDigestList may be called; it is fixed at
     * construction and never changes.
     */
    private final int certListType;
    /**
     * 1 selects the GM/T 0031 index layout with UTCTime, 2 the GB/T 38540 layout with
     * GeneralizedTime.
     */
    private final int stampType;
    private Sequence seq;

    /**
     * Only the GB layout can carry a digest list, so this always builds a stampType 2 sequence:
     * type, name, certListType 2, digest list, then three GeneralizedTime values at indices 4 to
     * 6.
     */
    public ESPropertyInfo(int propertyType, String name, CertDigestList certDigestList, Date createDate, Date validStart, Date validEnd) throws PkiException {
        // An empty digest list is rejected before any sequence is created.
        if (certDigestList.size() == 0) {
            throw new PkiException("no certDigest");
        } else {
            this.seq = new Sequence(gbType);
            this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(propertyType));
            this.seq.add(new UTF8String(name));
            this.certListType = CERTLIST_TYPE_CERTDIGEST;
            this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(this.certListType));
            this.seq.add(certDigestList.getASN1Object());
            this.seq.add(new GeneralizedTime(createDate));
            this.seq.add(new GeneralizedTime(validStart));
            this.seq.add(new GeneralizedTime(validEnd));
            this.stampType = 2;
        }
    }

    public ESPropertyInfo(Sequence sequence) throws PkiException {
        // The GB type is tested first; a sequence matching it becomes stampType 2, with its
        // cert-list type read from index 2.
        if (gbType.match(sequence)) {
            this.stampType = 2;
            this.seq = sequence;
            this.certListType = this.getCertListType(this.seq);
        } else {
            if (!type.match(sequence)) {
                throw new PkiException("not SES_ESPropertyInfo");
            }

            // A GM sequence has no cert-list-type field, so it is always taken as a certificate
            // list.
            this.stampType = 1;
            this.seq = sequence;
            this.certListType = CERTLIST_TYPE_CERT;
        }

    }

    /**
     * Builds a certificate-list property in either layout. gbFormat picks GB/T 38540 (certListType
     * written at index 2, GeneralizedTime dates) or GM/T 0031 (no type field, UTCTime dates). Each
     * certificate is stored in array order as an OctetString of its DER encoding.
     */
    public ESPropertyInfo(boolean gbFormat, int propertyType, String name, X509Certificate[] certificates, Date createDate, Date validStart, Date validEnd) throws PkiException {
        if (certificates.length == 0) {
            throw new PkiException("no cert");
        } else {
            this.certListType = CERTLIST_TYPE_CERT;
            int i;
            if (gbFormat) {
                this.seq = new Sequence(gbType);
                this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(propertyType));
                this.seq.add(new UTF8String(name));
                this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(this.certListType));
                // Both branches take the element type from the GM definition's certList;
                // getCertList later converts the GB element at index 3 to a sequence of
                // OctetStrings.
                SequenceOfType certListType = (SequenceOfType) manager.get("SES_ESPropertyInfo.certList");
                SequenceOf certList = new SequenceOf(certListType);

                for (i = 0; i < certificates.length; ++i) {
                    certList.add(new OctetString(certificates[i].derEncode()));
                }

                this.seq.add(certList);
                this.seq.add(new GeneralizedTime(createDate));
                this.seq.add(new GeneralizedTime(validStart));
                this.seq.add(new GeneralizedTime(validEnd));
                this.stampType = 2;
            } else {
                this.seq = new Sequence(type);
                this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(propertyType));
                this.seq.add(new UTF8String(name));
                SequenceOfType certListType = (SequenceOfType) manager.get("SES_ESPropertyInfo.certList");
                SequenceOf certList = new SequenceOf(certListType);

                for (i = 0; i < certificates.length; ++i) {
                    certList.add(new OctetString(certificates[i].derEncode()));
                }

                this.seq.add(certList);
                this.seq.add(new UTCTime(createDate));
                this.seq.add(new UTCTime(validStart));
                this.seq.add(new UTCTime(validEnd));
                this.stampType = 1;
            }

        }
    }

    private ESPropertyInfo(byte[] data) throws PkiException {
        boolean isGb = false;
        ASN1Object decoded;
        // Try the GB/T 38540 layout first, then fall back to GM/T 0031
        try {
            // If this GB decode throws PkiException, the data is decoded again as the GM type, and
            // a failure there propagates to the caller.
            decoded = ASN1Object.decode(data, gbType);
            this.seq = (Sequence) decoded;
            // isGb becomes true only after the GB decode has returned and been cast.
            isGb = true;
        } catch (PkiException e) {
            decoded = ASN1Object.decode(data, type);
            this.seq = (Sequence) decoded;
        }

        if (isGb) {
            this.stampType = 2;
            this.certListType = this.getCertListType(this.seq);
        } else {
            this.stampType = 1;
            this.certListType = CERTLIST_TYPE_CERT;
        }

    }

    public static ESPropertyInfo decode(byte[] data) throws PkiException {
        return new ESPropertyInfo(data);
    }

    private int getCertListType(Sequence sequence) throws PkiException {
        // Reads the integer at index 2, which holds the cert-list type only in the GB layout.
        return ((net.belrerix.pki.encoding.asn1.Integer) sequence.get(2)).getIntegerValue();
    }

    public Sequence getASN1Object() {
        return this.seq;
    }

    public SequenceType getASN1Type() {
        // Any stampType other than 1 maps to the GB type.
        return this.stampType == 1 ? type : gbType;
    }

    public CertDigestList getCertDigestList() throws PkiException {
        if (this.certListType != CERTLIST_TYPE_CERTDIGEST) {
            throw new PkiException("cert list is not cert digest list");
        } else {
            // Index 3 holds the list in the GB layout; it is converted to the digest-list type
            // before being wrapped.
            SequenceOf digestList = (SequenceOf) this.seq.get(3).to(CertDigestList.getASN1Type());
            return new CertDigestList(digestList);
        }
    }

    public X509Certificate[] getCertList() throws PkiException {
        if (this.certListType != CERTLIST_TYPE_CERT) {
            throw new PkiException("cert list is not certs");
        } else {
            // The GM layout keeps its certificates at index 2 as they are, while the GB element at
            // index 3 is first converted to a sequence of OctetStrings. Each octet value is then
            // parsed back into an X509Certificate in stored order.
            SequenceOf certList = this.stampType == 1 ? (SequenceOf) this.seq.get(2) : (SequenceOf) this.seq.get(3).to(new SequenceOfType(OctetStringType.getInstance()));
            int size = certList.size();
            X509Certificate[] certificates = new X509Certificate[size];

            for (int i = 0; i < size; ++i) {
                byte[] encoded = ((OctetString) certList.get(i)).getValue();
                certificates[i] = new X509Certificate(encoded);
            }

            return certificates;
        }
    }

    public int getCertListType() {
        return this.certListType;
    }

    public Date getCreateDate() throws ASN1Exception {
        // Dates sit at indices 3 to 5 as UTCTime in the GM layout and at 4 to 6 as GeneralizedTime
        // in the GB layout; for example, validEnd is read from index 5 or index 6.
        return this.stampType == 1 ? ((UTCTime) this.seq.get(3)).getTime() : ((GeneralizedTime) this.seq.get(4)).getTime();
    }

    public String getName() throws ASN1Exception {
        // Name is at index 1 and type at index 0 in both layouts, so no stampType branch is
        // needed.
        return ((UTF8String) this.seq.get(1)).getString();
    }

    public int getStampType() {
        return this.stampType;
    }

    public int getType() throws PkiException {
        return ((net.belrerix.pki.encoding.asn1.Integer) this.seq.get(0)).getIntegerValue();
    }

    public Date getValidEnd() throws ASN1Exception {
        return this.stampType == 1 ? ((UTCTime) this.seq.get(5)).getTime() : ((GeneralizedTime) this.seq.get(6)).getTime();
    }

    public Date getValidStart() throws ASN1Exception {
        return this.stampType == 1 ? ((UTCTime) this.seq.get(4)).getTime() : ((GeneralizedTime) this.seq.get(5)).getTime();
    }
}
