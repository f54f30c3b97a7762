/*
 * Collects the parts of an electronic seal and signs them, for either GM/T 0031 (sealType 1) or
 * GB/T 38540 (sealType 2). Setters validate their input and store it in fields. sign and signHash
 * then run check, verify the signing certificate, build the to-be-signed sequence in the layout of
 * the seal type, sign its encoding and wrap everything in a Seal. A stamp, a time (or, for GM, raw
 * timeInfo), a property string and a version must be set first. For GB the version comes from the
 * stamp, so setVersion must agree with it.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.UTCTime;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.PkiException;

public final class SealBuilder {
    /**
     * Only 1 or 2, as the constructor enforces; it selects the tbs layout and which setters are
     * allowed.
     */
    private final int sealType;
    /**
     * -1 marks an unset version; check rejects any negative value.
     */
    private int version;
    /**
     * Raw time info for GM seals, either set directly or derived from time by check.
     */
    private byte[] timeInfo;
    private String propertyInfo;
    private Stamp stamp;
    /**
     * Encoded as GeneralizedTime in GB seals; GM seals use it only when timeInfo is absent.
     */
    private Date time;
    private ArrayList<ExtData> exts;

    public SealBuilder(int sealType) throws PkiException {
        this.version = -1;
        this.exts = new ArrayList();
        if (sealType != 2 && sealType != 1) {
            throw new PkiException("bad sealType");
        } else {
            this.sealType = sealType;
        }
    }

    private void check() throws PkiException {
        // Checks run in a fixed order: version, stamp, some time value, then the property string.
        // The first missing part is the one reported.
        if (this.version < 0) {
            throw new PkiException("bad version");
        } else if (this.stamp == null) {
            throw new PkiException("no stamp");
        } else if (this.timeInfo == null && this.time == null) {
            throw new PkiException("no timeInfo");
        } else {
            if (this.sealType == 1) {
                if (this.timeInfo == null) {
                    // The derived bytes are kept in timeInfo, so later sign calls reuse the stored
                    // value.
                    this.timeInfo = new UTCTime(this.time).encode();
                }
            }

            if (this.propertyInfo == null) {
                throw new PkiException("no propertyInfo");
            }
        }
    }

    private void checkCert(X509Certificate certificate) throws PkiException {
        // The certificate must be inside its validity period and pass the stamp's key-usage check,
        // which throws on failure.
        if (!certificate.isInValidity()) {
            throw new PkiException("sign cert is not in validty");
        } else {
            Stamp.checkKeyUsage(certificate);
        }
    }

    private ExtensionDatas getExtensionDatas() {
        // Returns null when no extensions were added, so getTbs leaves out the tagged field.
        // Otherwise a new container is filled in insertion order on every call.
        if (this.exts.size() <= 0) {
            return null;
        } else {
            ExtensionDatas datas = new ExtensionDatas();

            for (int i = 0; i < this.exts.size(); ++i) {
                datas.add(this.exts.get(i));
            }

            return datas;
        }
    }

    // Digest length in bytes of the hash used by the given signature algorithm OID
    private static int getHashLengthFromSignAlgo(String signAlgo) throws PkiException {
        // OIDs are tested in groups, and each group yields one length. For example,
        // 1.2.840.113549.1.1.5 fails the first test, matches the second and returns 20. The
        // lengths returned are 20, 28, 32, 48 or 64, and an OID in no group throws PkiException.
        if (!signAlgo.equals("1.2.840.113549.1.1.11") && !signAlgo.equals("1.2.840.10045.4.3.2") && !signAlgo.equals("2.16.840.1.101.3.4.3.2") && !signAlgo.equals("1.2.156.10197.1.501") && !signAlgo.equals("1.2.156.10197.1.504")) {
            if (!signAlgo.equals("1.2.840.113549.1.1.5") && !signAlgo.equals("1.2.840.10045.4.1") && !signAlgo.equals("1.2.840.10040.4.3")) {
                if (!signAlgo.equals("1.2.840.113549.1.1.14") && !signAlgo.equals("1.2.840.10045.4.3.1") && !signAlgo.equals("2.16.840.1.101.3.4.3.1")) {
                    if (!signAlgo.equals("1.2.840.113549.1.1.12") && !signAlgo.equals("1.2.840.10045.4.3.3")) {
                        if (!signAlgo.equals("1.2.840.113549.1.1.13") && !signAlgo.equals("1.2.840.10045.4.3.4")) {
                            if (signAlgo.equals("1.2.840.113549.1.1.15")) {
                                return 28;
                            } else if (signAlgo.equals("1.2.840.113549.1.1.16")) {
                                return 32;
                            } else if (!signAlgo.equals("2.16.840.1.101.3.4.3.13") && !signAlgo.equals("2.16.840.1.101.3.4.3.9")) {
                                if (!signAlgo.equals("2.16.840.1.101.3.4.3.14") && !signAlgo.equals("2.16.840.1.101.3.4.3.10")) {
                                    if (!signAlgo.equals("2.16.840.1.101.3.4.3.15") && !signAlgo.equals("2.16.840.1.101.3.4.3.11")) {
                                        if (!signAlgo.equals("2.16.840.1.101.3.4.3.16") && !signAlgo.equals("2.16.840.1.101.3.4.3.12")) {
                                            throw new PkiException("unsupport sign algo:" + signAlgo);
                                        } else {
                                            return 64;
                                        }
                                    } else {
                                        return 48;
                                    }
                                } else {
                                    return 32;
                                }
                            } else {
                                return 28;
                            }
                        } else {
                            return 64;
                        }
                    } else {
                        return 48;
                    }
                } else {
                    return 28;
                }
            } else {
                return 20;
            }
        } else {
            return 32;
        }
    }

    public static SealBuilder getInstance(int sealType) throws PkiException {
        return new SealBuilder(sealType);
    }

    private byte[] getTbs(byte[] hash, X509Certificate certificate, String signAlgo, ExtensionDatas extensionDatas) throws ASN1Exception {
        // GM layout: version, stamp, timeInfo and hash as BitStrings with zero unused bits,
        // property string, DER certificate and signature OID. The GB layout leaves out the
        // certificate and OID, writes time as GeneralizedTime, and appends the extensions under
        // context tag 0 only when there are any.
        if (this.sealType == 1) {
            Sequence sequence = new Sequence(Seal.tbsType);
            sequence.add(new net.belrerix.pki.encoding.asn1.Integer(this.version));
            sequence.add(this.stamp.getASN1Object());
            // timeInfo is non-null here because check has already run and filled it if needed.
            sequence.add(new BitString(0, this.timeInfo));
            sequence.add(new BitString(0, hash));
            sequence.add(new IA5String(this.propertyInfo));
            sequence.add(new OctetString(certificate.derEncode()));
            sequence.add(new ObjectIdentifier(signAlgo));
            return sequence.encode();
        } else {
            Sequence sequence = new Sequence(Seal.gbTbsType);
            sequence.add(new net.belrerix.pki.encoding.asn1.Integer(this.version));
            sequence.add(this.stamp.getASN1Object());
            // For GB, time is non-null here: setTimeInfo is refused for this type, so check can
            // only pass with time set.
            sequence.add(new GeneralizedTime(this.time));
            sequence.add(new BitString(0, hash));
            sequence.add(new IA5String(this.propertyInfo));
            if (extensionDatas != null) {
                sequence.add(new TaggedValue(ASN1Object.Context, 0, false, extensionDatas.getASN1Object()));
            }

            return sequence.encode();
        }
    }

    public SealBuilder addExtension(ExtData extData) throws PkiException {
        // Extensions exist only in the GB tbs layout, so GM builders reject them.
        if (this.sealType != 2) {
            throw new PkiException("GM/T 0031 no extension");
        } else {
            this.exts.add(extData);
            return this;
        }
    }

    public SealBuilder setPropertyInfo(String propertyInfo) throws ASN1Exception {
        // The IA5String is built only so its constructor can reject the text; the object is
        // discarded, and on failure the field stays unchanged.
        new IA5String(propertyInfo);
        this.propertyInfo = propertyInfo;
        return this;
    }

    public SealBuilder setStamp(Stamp stamp) throws PkiException {
        // Besides the SEStamp check, the stamp type must equal the seal type. For GB, the
        // builder's version is then replaced by the stamp header's version.
        if (!stamp.isSEStamp()) {
            throw new PkiException("not SEStamp");
        } else {
            int stampType = stamp.getStampType();
            if (this.sealType == 2) {
                if (stampType != 2) {
                    throw new PkiException("not GB/T 38540 SEStamp");
                }

                this.version = stamp.getEstampInfo().getHeader().getVersion();
            } else if (this.sealType == 1) {
                if (stampType != 1) {
                    throw new PkiException("not GM/T 0031 SEStamp");
                }
            }

            this.stamp = stamp;
            return this;
        }
    }

    public SealBuilder setTime(Date time) throws ASN1Exception {
        if (this.sealType == 2) {
            // As in setPropertyInfo, the time object is built only to check that the date can be
            // encoded in this seal type's format.
            new GeneralizedTime(time);
        } else {
            new UTCTime(time);
        }

        this.time = time;
        return this;
    }

    public SealBuilder setTimeInfo(byte[] timeInfo) throws PkiException {
        // GB seals encode time themselves as GeneralizedTime, so raw bytes are refused.
        if (this.sealType == 2) {
            throw new PkiException("GB/T 38540 unsupport setTimeInfo(byte[] timeInfo),use setTime(Date time)");
        } else {
            this.timeInfo = timeInfo;
            return this;
        }
    }

    public SealBuilder setVersion(int version) throws PkiException {
        if (this.sealType == 2) {
            // The match against the stamp version applies only once a stamp is set; a version set
            // earlier is replaced by setStamp anyway.
            if (this.stamp != null) {
                if (version != this.stamp.getEstampInfo().getHeader().getVersion()) {
                    throw new PkiException("GB/T 38540 SESeal version must be SEStamp version");
                }
            }
        }

        this.version = version;
        return this;
    }

    public Seal sign(byte[] data, int offset, int length, X509Certificate certificate, Signable signable, Hashable hashable, String signAlgo) throws PkiException {
        // check and checkCert run before anything is hashed; check may also fill timeInfo, which
        // getTbs reads.
        this.check();
        this.checkCert(certificate);
        // The certificate must be one the stamp holds; the hashable is passed through to that
        // test.
        if (!this.stamp.hasCert(certificate, hashable)) {
            throw new PkiException("sign cert not in stamp");
        } else {
            // The data range is hashed with the algorithm implied by signAlgo, and that digest
            // goes into the tbs as a BitString.
            String hashAlgo = Seal.getHashAlgoFromSignAlgo(signAlgo);
            byte[] hash = hashable.hash(AlgorithmIdentifier.CreateAlgorithmIdentifier(hashAlgo), data, offset, length);
            ExtensionDatas extensionDatas = this.getExtensionDatas();
            byte[] tbs = this.getTbs(hash, certificate, signAlgo, extensionDatas);
            // The signature is made over the whole tbs encoding with an algorithm identifier
            // carrying NULL parameters.
            AlgorithmIdentifier algorithm = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(signAlgo);
            byte[] signature = signable.sign(algorithm, tbs, 0, tbs.length);
            // For GM the Seal is built from the same timeInfo that was signed. GB always uses
            // time and passes the same extensions that were signed.
            return this.sealType == 1 ? new Seal(this.version, this.stamp, this.timeInfo, hash, this.propertyInfo, certificate, signAlgo, signature) : new Seal(this.version, this.stamp, this.time, hash, this.propertyInfo, certificate, signAlgo, signature, extensionDatas);
        }
    }

    public Seal sign(byte[] data, X509Certificate certificate, Signable signable, Hashable hashable, String signAlgo) throws PkiException {
        // Signs the whole array, with offset 0 and length data.length.
        return this.sign(data, 0, data.length, certificate, signable, hashable, signAlgo);
    }

    /**
     * Signs a precomputed hash whose length must equal the digest size for signAlgo, e.g. 32 bytes
     * for an OID in the first group. As in sign, a GM seal is always built from timeInfo,
     * which check() derives from time if needed.
     */
    public Seal signHash(byte[] hash, X509Certificate certificate, Signable signable, String signAlgo, Hashable hashable) throws PkiException {
        this.check();
        this.checkCert(certificate);
        if (!this.stamp.hasCert(certificate, hashable)) {
            throw new PkiException("sign cert not in stamp");
        } else if (getHashLengthFromSignAlgo(signAlgo) != hash.length) {
            throw new PkiException("bad hash length");
        } else {
            ExtensionDatas extensionDatas = this.getExtensionDatas();
            byte[] tbs = this.getTbs(hash, certificate, signAlgo, extensionDatas);
            AlgorithmIdentifier algorithm = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(signAlgo);
            byte[] signature = signable.sign(algorithm, tbs, 0, tbs.length);
            return this.sealType == 1 ? new Seal(this.version, this.stamp, this.timeInfo, hash, this.propertyInfo, certificate, signAlgo, signature) : new Seal(this.version, this.stamp, this.time, hash, this.propertyInfo, certificate, signAlgo, signature, extensionDatas);
        }
    }
}
