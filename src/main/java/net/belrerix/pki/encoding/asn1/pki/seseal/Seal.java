/*
 * Builds and decodes electronic seals in two layouts, chosen by the stamp's type. Type 1 gives the
 * GM/T 0031 layout and any other type gives GB/T 38540. The constructors assemble the to-be-signed
 * sequence and pack the caller's certificate, algorithm OID and signature around it; no signature
 * is computed here. decode takes DER bytes and tries both layouts. getHashAlgoFromSignAlgo maps a
 * signature algorithm OID to the hash OID that the document is digested with.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.UTCTime;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.PkiException;

/**
 * An electronic seal (the signature of a document hash with a stamp), made by SealBuilder. GM/T 0031
 * SES_Signature: toSign TBS_Sign and signature. GB/T 38540 GBSES_Signature: toSign GBTBS_Sign, the
 * signer's certificate, the signature algorithm and the signature. The stamp type decides which.
 */
public final class Seal {
    private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
    /**
     * Package-visible, unlike the outer types below. The two to-be-signed layouts differ in their
     * time field and in where the certificate and algorithm sit.
     */
    static final SequenceType tbsType = (SequenceType) manager.get("TBS_Sign");
    static final SequenceType gbTbsType = (SequenceType) manager.get("GBTBS_Sign");
    private static final SequenceType type = (SequenceType) manager.get("SES_Signature");
    private static final SequenceType gbType = (SequenceType) manager.get("GBSES_Signature");
    /**
     * Set by each constructor and not changed afterwards.
     */
    private Sequence seq;

    /**
     * GM/T 0031 seal with the time given as its encoding (timeInfo).
     */
    public Seal(int version, Stamp stamp, byte[] timeInfo, byte[] hash, String propertyInfo, X509Certificate certificate, String signAlgo, byte[] signature) throws PkiException {
        // Only a type 1 stamp fits this layout; the Date constructor routes type 1 here.
        if (stamp.getStampType() != 1) {
            throw new PkiException("not GM/T 0031 SEStamp");
        } else {
            Sequence tbs = new Sequence(tbsType);
            tbs.add(new net.belrerix.pki.encoding.asn1.Integer(version));
            tbs.add(stamp.getASN1Object());
            // timeInfo is taken as already encoded bytes and stored as a bit string, whereas the
            // GB/T layout stores a GeneralizedTime.
            tbs.add(new BitString(0, timeInfo));
            tbs.add(new BitString(0, hash));
            tbs.add(new IA5String(propertyInfo));
            // In this layout the certificate encoding and the signature algorithm sit inside tbs,
            // and the outer sequence holds only tbs and the signature.
            tbs.add(new OctetString(certificate.derEncode()));
            tbs.add(new ObjectIdentifier(signAlgo));
            this.seq = new Sequence(type);
            this.seq.add(tbs);
            this.seq.add(new BitString(0, signature));
        }
    }

    /**
     * For a GM/T 0031 stamp the time goes in as an encoded UTCTime and extensionDatas must be
     * null; for GB/T 38540 it is a GeneralizedTime and extensionDatas (may be null) go in as [0].
     */
    public Seal(int version, Stamp stamp, Date time, byte[] hash, String propertyInfo, X509Certificate certificate, String signAlgo, byte[] signature, ExtensionDatas extensionDatas) throws PkiException {
        if (stamp.getStampType() == 1) {
            // The GM/T layout has no place for extensions, so they are refused rather than
            // silently dropped.
            if (extensionDatas != null) {
                throw new PkiException("GM/T 0031 no extension");
            }
            // Encodes time as a UTCTime, builds the seal through the other constructor, and keeps
            // only its sequence.
            this.seq = new Seal(version, stamp, new UTCTime(time).encode(), hash, propertyInfo, certificate, signAlgo, signature).seq;
        } else {
            Sequence tbs = new Sequence(gbTbsType);
            tbs.add(new net.belrerix.pki.encoding.asn1.Integer(version));
            tbs.add(stamp.getASN1Object());
            tbs.add(new GeneralizedTime(time));
            tbs.add(new BitString(0, hash));
            tbs.add(new IA5String(propertyInfo));
            // When extensionDatas is null the element is left out, so tbs ends after propertyInfo.
            if (extensionDatas != null) {
                tbs.add(new TaggedValue(ASN1Object.Context, 0, false, extensionDatas.getASN1Object()));
            }
            this.seq = new Sequence(gbType);
            this.seq.add(tbs);
            // In this layout the certificate and algorithm follow tbs in the outer sequence
            // instead of sitting inside it.
            this.seq.add(new OctetString(certificate.derEncode()));
            this.seq.add(new ObjectIdentifier(signAlgo));
            this.seq.add(new BitString(0, signature));
        }
    }

    /**
     * Tries the GB/T 38540 layout first, then GM/T 0031.
     */
    private Seal(byte[] data) throws PkiException {
        Sequence decoded;
        try {
            // Any PkiException from the GB/T attempt is dropped. If the GM/T attempt then fails
            // too, only that second exception reaches the caller.
            decoded = (Sequence) ASN1Object.decode(data, gbType);
        } catch (PkiException e) {
            decoded = (Sequence) ASN1Object.decode(data, type);
        }
        this.seq = decoded;
    }

    public static Seal decode(byte[] data) throws PkiException {
        return new Seal(data);
    }

    /**
     * OID of the hash that the signature algorithm signAlgo uses; the document is hashed with it.
     */
    public static String getHashAlgoFromSignAlgo(String signAlgo) throws PkiException {
        // Maps each listed signature OID to one hash OID, e.g. 1.2.840.10045.4.3.2 gives
        // 2.16.840.1.101.3.4.2.1 and 1.2.156.10197.1.501 gives 1.2.156.10197.1.401. A switch on
        // String compares with equals, so the OID must match exactly, and any OID not listed
        // throws with the OID in the message.
        switch (signAlgo) {
            case "1.2.156.10197.1.501":
            case "1.2.156.10197.1.504":
                return "1.2.156.10197.1.401";
            case "1.2.840.113549.1.1.5":
            case "1.2.840.10045.4.1":
            case "1.2.840.10040.4.3":
                return "1.3.14.3.2.26";
            case "1.2.840.113549.1.1.14":
            case "1.2.840.10045.4.3.1":
            case "2.16.840.1.101.3.4.3.1":
                return "2.16.840.1.101.3.4.2.4";
            case "1.2.840.113549.1.1.11":
            case "1.2.840.10045.4.3.2":
            case "2.16.840.1.101.3.4.3.2":
                return "2.16.840.1.101.3.4.2.1";
            case "1.2.840.113549.1.1.12":
            case "1.2.840.10045.4.3.3":
                return "2.16.840.1.101.3.4.2.2";
            case "1.2.840.113549.1.1.13":
            case "1.2.840.10045.4.3.4":
                return "2.16.840.1.101.3.4.2.3";
            case "1.2.840.113549.1.1.15":
                return "2.16.840.1.101.3.4.2.5";
            case "1.2.840.113549.1.1.16":
                return "2.16.840.1.101.3.4.2.6";
            case "2.16.840.1.101.3.4.3.13":
            case "2.16.840.1.101.3.4.3.9":
                return "2.16.840.1.101.3.4.2.7";
            case "2.16.840.1.101.3.4.3.14":
            case "2.16.840.1.101.3.4.3.10":
                return "2.16.840.1.101.3.4.2.8";
            case "2.16.840.1.101.3.4.3.15":
            case "2.16.840.1.101.3.4.3.11":
                return "2.16.840.1.101.3.4.2.9";
            case "2.16.840.1.101.3.4.3.16":
            case "2.16.840.1.101.3.4.3.12":
                return "2.16.840.1.101.3.4.2.10";
            default:
                throw new PkiException("unsupport sign algo:" + signAlgo);
        }
    }

    public Sequence getASN1Object() {
        // Returns the held sequence itself, so changes made to it change this seal.
        return this.seq;
    }
}
