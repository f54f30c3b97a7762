package net.belrerix.pki.encoding.asn1.pki.seseal;

import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.PkiException;

/**
 * An electronic stamp as its maker signed it: SESeal of GM/T 0031 (stampType 1) or GBSESeal of
 * GB/T 38540 (stampType 2). A seal is signed with one of the certificates its property lists.
 */
public final class Stamp {
    private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
    private static final SequenceType type = (SequenceType) manager.get("SESeal");
    private static final SequenceType gbType = (SequenceType) manager.get("GBSESeal");
    private final int stampType;
    private Sequence seq;

    /**
     * Tries the GB/T 38540 layout first, then GM/T 0031.
     */
    private Stamp(byte[] data) throws PkiException {
        Sequence decoded;
        int decodedType;
        try {
            decoded = (Sequence) ASN1Object.decode(data, gbType);
            decodedType = 2;
        } catch (PkiException e) {
            decoded = (Sequence) ASN1Object.decode(data, type);
            decodedType = 1;
        }
        this.seq = decoded;
        this.stampType = decodedType;
    }

    public static Stamp decode(byte[] data) throws PkiException {
        return new Stamp(data);
    }

    /**
     * The seal's signing certificate must allow digitalSignature or nonRepudiation when it has a
     * keyUsage extension.
     */
    public static void checkKeyUsage(X509Certificate certificate) throws PkiException {
        Extensions extensions = certificate.getExtensions();
        Extension keyUsage = extensions == null ? null : extensions.get("2.5.29.15");
        if (keyUsage != null) {
            NamedBitStringExtension bits = (NamedBitStringExtension) keyUsage.getExtensionObject();
            if (!bits.isSet(0) && !bits.isSet(1)) {
                throw new PkiException("sign cert keyusage is not digitalSignature or nonRepudiation");
            }
        }
    }

    public Sequence getASN1Object() {
        return this.seq;
    }

    public int getStampType() {
        return this.stampType;
    }

    public SealInfo getEstampInfo() throws PkiException {
        return new SealInfo((Sequence) this.seq.get(0));
    }

    /**
     * Any failure while reading the header yields false instead of an exception.
     */
    public boolean isSEStamp() {
        try {
            return this.getEstampInfo().getHeader().isSEStamp();
        } catch (PkiException e) {
            return false;
        }
    }

    /**
     * True when the property lists certificate itself or, for a GB/T 38540 digest list, its
     * digest (computed with hashable).
     */
    public boolean hasCert(X509Certificate certificate, Hashable hashable) throws PkiException {
        ESPropertyInfo property = this.getEstampInfo().getProperty();
        if (property.getCertListType() == ESPropertyInfo.CERTLIST_TYPE_CERT) {
            for (X509Certificate cert : property.getCertList()) {
                if (cert.equals(certificate)) {
                    return true;
                }
            }
        } else {
            CertDigestList digests = property.getCertDigestList();
            for (int i = 0; i < digests.size(); ++i) {
                if (digests.get(i).match(hashable, certificate)) {
                    return true;
                }
            }
        }
        return false;
    }
}
