package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.PrintableString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * CertDigestList ::= SEQUENCE OF CertDigestObj
 *
 * CertDigestObj ::= SEQUENCE{
 *
 * certType PrintableString, certHash OCTET STRING }
 */
public final class CertDigestObj {

    /**
     * Pairs a digest algorithm name (certType) with the digest of a certificate's DER encoding.
     */
    private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
    private static final SequenceType type = (SequenceType) CertDigestObj.manager.get("SES_CertDigestObj");

    /**
     * Create a CertDigestObj.
     *
     * @param alg The digest algorithm.
     * @param digester The digester to digest the certificate.
     * @param cert The certificate to digest.
     * @return The CertDigestObj.
     * @throws PkiException The PkiException.
     */
    public static CertDigestObj createCertDigest(AlgorithmIdentifier alg, Hashable digester,
            X509Certificate cert) throws PkiException {
        // The stored certType is the hyphenated name, for example "SHA-256" for
        // 2.16.840.1.101.3.4.2.1. An OID outside the table throws here, before any hashing is
        // done.
        String certType = CertDigestObj.getTypeFromOid(alg.getOid());
        byte[] certDer = cert.derEncode();
        // The hash covers the whole DER encoding of the certificate.
        byte[] certDigest = digester.hash(alg, certDer, 0, certDer.length);

        return new CertDigestObj(certType, certDigest);
    }

    /**
     * Decode the byte-array.
     *
     * @param encoding The byte-array.
     * @return The decoded digest object.
     * @throws ASN1Exception The exception.
     */
    public static CertDigestObj decode(byte[] encoding) throws ASN1Exception {
        return new CertDigestObj(encoding);
    }

    /**
     * Get the ASN1 type.
     *
     * @return The ASN1 type of this class.
     */
    public static SequenceType getASN1Type() {
        return CertDigestObj.type;
    }

    /**
     * Get the oid from certificate type.
     *
     * @param certType The certType.
     * @return The oid.
     * @throws PkiException The exception.
     */
    public static String getOidFromType(String certType) throws PkiException {
        // Matching ignores case and accepts a name or the dotted OID. For example, "sha256",
        // "SHA-256" and "2.16.840.1.101.3.4.2.1" all return 2.16.840.1.101.3.4.2.1. SM3 and MD5
        // have no hyphenated form, and SHA3 names are accepted only with the hyphen. A null
        // certType throws NullPointerException.
        String upperType = certType.toUpperCase();
        if (upperType.equals("SM3") || upperType.equals("1.2.156.10197.1.401")) {
            return "1.2.156.10197.1.401";
        } else if (upperType.equals("SHA-1") || upperType.equals("SHA1") || upperType.equals("1.3.14.3.2.26")) {
            return "1.3.14.3.2.26";
        } else if (upperType.equals("SHA-224") || upperType.equals("SHA224") || upperType.equals("2.16.840.1.101.3.4.2.4")) {
            return "2.16.840.1.101.3.4.2.4";
        } else if (upperType.equals("SHA-256") || upperType.equals("SHA256") || upperType.equals("2.16.840.1.101.3.4.2.1")) {
            return "2.16.840.1.101.3.4.2.1";
        } else if (upperType.equals("SHA-384") || upperType.equals("SHA384") || upperType.equals("2.16.840.1.101.3.4.2.2")) {
            return "2.16.840.1.101.3.4.2.2";
        } else if (upperType.equals("SHA-512") || upperType.equals("SHA512") || upperType.equals("2.16.840.1.101.3.4.2.3")) {
            return "2.16.840.1.101.3.4.2.3";
        } else if (upperType.equals("MD5") || upperType.equals("1.2.840.113549.2.5")) {
            return "1.2.840.113549.2.5";
        } else if (upperType.equals("SHA-512/224") || upperType.equals("SHA512/224") || upperType.equals("2.16.840.1.101.3.4.2.5")) {
            return "2.16.840.1.101.3.4.2.5";
        } else if (upperType.equals("SHA-512/256") || upperType.equals("SHA512/256") || upperType.equals("2.16.840.1.101.3.4.2.6")) {
            return "2.16.840.1.101.3.4.2.6";
        } else if (upperType.equals("SHA3-224") || upperType.equals("2.16.840.1.101.3.4.2.7")) {
            return "2.16.840.1.101.3.4.2.7";
        } else if (upperType.equals("SHA3-256") || upperType.equals("2.16.840.1.101.3.4.2.8")) {
            return "2.16.840.1.101.3.4.2.8";
        } else if (upperType.equals("SHA3-384") || upperType.equals("2.16.840.1.101.3.4.2.9")) {
            return "2.16.840.1.101.3.4.2.9";
        } else if (upperType.equals("SHA3-512") || upperType.equals("2.16.840.1.101.3.4.2.10")) {
            return "2.16.840.1.101.3.4.2.10";
        } else {
            throw new PkiException("unkown cert digist type:" + certType);
        }
    }

    /**
     * Get the cert type from oid.
     *
     * @param oid The cert type OID.
     * @return The type of digest.
     * @throws PkiException The exception.
     */
    public static String getTypeFromOid(String oid) throws PkiException {
        // The OID must match exactly. The returned name is always one that getOidFromType() maps
        // back to the same OID.
        if (oid.equals("1.2.156.10197.1.401")) {
            return "SM3";
        } else if (oid.equals("1.3.14.3.2.26")) {
            return "SHA-1";
        } else if (oid.equals("2.16.840.1.101.3.4.2.4")) {
            return "SHA-224";
        } else if (oid.equals("2.16.840.1.101.3.4.2.1")) {
            return "SHA-256";
        } else if (oid.equals("2.16.840.1.101.3.4.2.2")) {
            return "SHA-384";
        } else if (oid.equals("2.16.840.1.101.3.4.2.3")) {
            return "SHA-512";
        } else if (oid.equals("1.2.840.113549.2.5")) {
            return "MD5";
        } else if (oid.equals("2.16.840.1.101.3.4.2.5")) {
            return "SHA-512/224";
        } else if (oid.equals("2.16.840.1.101.3.4.2.6")) {
            return "SHA-512/256";
        } else if (oid.equals("2.16.840.1.101.3.4.2.7")) {
            return "SHA3-224";
        } else if (oid.equals("2.16.840.1.101.3.4.2.8")) {
            return "SHA3-256";
        } else if (oid.equals("2.16.840.1.101.3.4.2.9")) {
            return "SHA3-384";
        } else if (oid.equals("2.16.840.1.101.3.4.2.10")) {
            return "SHA3-512";
        } else {
            throw new PkiException("unkown cert digist oid:" + oid);
        }
    }

    private Sequence seq;

    /**
     * Constructor.
     *
     * @param certType The certType of the certificate.
     * @param certValue The certificate digest value.
     * @throws ASN1Exception The exception.
     */
    public CertDigestObj(String certType, byte[] certValue) throws ASN1Exception {
        // The order certType then certHash is fixed. getType() and getValue() read positions 0 and
        // 1.
        this.seq = new Sequence(CertDigestObj.type);
        this.seq.add(new PrintableString(certType));
        this.seq.add(new OctetString(certValue));
    }

    /**
     * Constructor.
     *
     * @param sequence The underlying ASN1 object.
     * @throws PkiException The exception.
     */
    public CertDigestObj(Sequence sequence) throws PkiException {
        if (!CertDigestObj.type.match(sequence)) {
            throw new PkiException("not SES_CertDigestObj");
        }
        this.seq = sequence;
    }

    /**
     * Constructor.
     *
     * @param encoding The byte-array.
     * @throws ASN1Exception The exception.
     */
    private CertDigestObj(byte[] encoding) throws ASN1Exception {
        // There is no separate match() call here. The structure is checked by decoding against the
        // type.
        this.seq = (Sequence) ASN1Object.decode(encoding, CertDigestObj.type);
    }

    /**
     * Get the underlying ASN1Object.
     *
     * @return The underlying ASN1Object.
     */
    public Sequence getASN1Object() {
        return this.seq;
    }

    /**
     * Get the cert type of the CertDigestObj.
     *
     * @return The cert type of the CertDigestObj.
     * @throws ASN1Exception The exception.
     */
    public String getType() throws ASN1Exception {
        PrintableString elementTdUidtype = (PrintableString) this.seq.get(0);
        return elementTdUidtype.getString();
    }

    /**
     * Get the cert value of the CertDigestObj.
     *
     * @return The cert value of the CertDigestObj.
     */
    public byte[] getValue() {
        OctetString elementTdUid = (OctetString) this.seq.get(1);
        return elementTdUid.getValue();
    }

    /**
     * Match the CertDigestObj to a certificate.
     *
     * @param certDigester The digester of the cert to digest.
     * @param cert The certificate to match to.
     * @return true if the digests are equal, false otherwise.
     */
    public boolean match(Hashable certDigester, X509Certificate cert) {
        // Any PkiException, such as an unknown certType or a hashing failure, yields false rather
        // than propagating.
        try {
            byte[] certDer = cert.derEncode();
            // The algorithm is rebuilt from the stored certType with NULL parameters. A certType
            // stored as an OID string is also accepted, because getOidFromType() takes both forms.
            AlgorithmIdentifier alg = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(
                    CertDigestObj.getOidFromType(this.getType()));
            byte[] certDigest = certDigester.hash(
                    alg, certDer, 0, certDer.length);
            return Arrays.equals(certDigest, this.getValue());
        } catch (PkiException ex) {
            return false;
        }
    }
}
