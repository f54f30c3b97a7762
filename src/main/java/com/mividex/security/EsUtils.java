/*
 * Builds PKCS#10 requests in two steps with BouncyCastle ASN.1 types. generateP10RequestInfo
 * encodes the subject and public key as a DER CertificationRequestInfo, which the key signs;
 * generateCompleteP10 decodes those same bytes and wraps them with the signature algorithm and
 * signature. Any encoding error or runtime exception in either step gives null instead of an
 * exception.
 */
package com.mividex.security;

import com.mividex.slotapi.EsDevice;
import com.mividex.slotapi.EsRSAPublicKey;
import com.mividex.slotapi.EsSM2PublicKey;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * PKCS#10 requests for key pairs made on the key: the request info to sign, then the whole request
 * from it and the key's signature. hashAlg uses the GM/T 0006 ids: 1 SM3, 2 SHA-1, 4 SHA-256.
 */
public final class EsUtils {
    private EsUtils() {
    }

    /** DER CertificationRequestInfo for the subject DN and the key; null for an unknown key kind. */
    public static byte[] generateP10RequestInfo(EsDevice.EsPublicKey key, String subject, boolean retpub) {
        try {
            SubjectPublicKeyInfo spki;
            if (key instanceof EsRSAPublicKey) {
                EsRSAPublicKey rsa = (EsRSAPublicKey) key;
                // Modulus and exponent are read as unsigned big-endian (signum 1), so a leading
                // byte with its high bit set does not make them negative.
                spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                        new RSAPublicKey(new BigInteger(1, rsa.getN()), new BigInteger(1, rsa.getE())));
            } else if (key instanceof EsSM2PublicKey) {
                EsSM2PublicKey sm2 = (EsSM2PublicKey) key;
                // Uncompressed EC point: 0x04 then X and Y as 32 bytes each, 65 bytes in all.
                byte[] point = new byte[65];
                point[0] = 4;
                System.arraycopy(fixed(sm2.getX()), 0, point, 1, 32);
                System.arraycopy(fixed(sm2.getY()), 0, point, 33, 32);
                spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                        GMObjectIdentifiers.sm2p256v1), point);
            } else {
                return null;
            }
            // The attribute set is left empty; the subject string must parse as an X.500 name, or
            // the RuntimeException catch returns null.
            return new CertificationRequestInfo(new X500Name(subject), spki, new DERSet()).getEncoded("DER");
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The DER request; an SM2 signature may come as r || s and is DER-encoded here. */
    public static byte[] generateCompleteP10(byte[] info, byte[] sig, int hashAlg) {
        try {
            CertificationRequestInfo cri = CertificationRequestInfo.getInstance(info);
            // The key kind is read back from the encoded info: anything other than rsaEncryption
            // is handled as SM2.
            boolean sm2 = !PKCSObjectIdentifiers.rsaEncryption.equals(cri.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm());
            ASN1ObjectIdentifier alg;
            if (sm2) {
                alg = GMObjectIdentifiers.sm2sign_with_sm3;
                // Exactly 64 bytes is taken as raw r || s (32 each) and re-encoded as a DER
                // SEQUENCE of two INTEGERs; any other length is used as given.
                if (sig.length == 64) {
                    ASN1EncodableVector rs = new ASN1EncodableVector();
                    rs.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sig, 0, 32))));
                    rs.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sig, 32, 64))));
                    sig = new DERSequence(rs).getEncoded("DER");
                }
            } else if (hashAlg == 1) {
                alg = new ASN1ObjectIdentifier("1.2.156.10197.1.504"); // SM3 with RSA
            } else if (hashAlg == 2) {
                alg = PKCSObjectIdentifiers.sha1WithRSAEncryption;
            } else if (hashAlg == 4) {
                alg = PKCSObjectIdentifiers.sha256WithRSAEncryption;
            } else {
                // An RSA key with a hashAlg other than 1, 2 or 4 gives null.
                return null;
            }
            // The SM2 identifier carries no parameters; the RSA identifiers carry an explicit
            // NULL.
            AlgorithmIdentifier sigAlg = sm2 ? new AlgorithmIdentifier(alg) : new AlgorithmIdentifier(alg, DERNull.INSTANCE);
            return new CertificationRequest(cri, sigAlg, new DERBitString(sig)).getEncoded("DER");
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Right-aligns a coordinate into 32 bytes: a 31-byte value gains one leading zero, and a
     * 33-byte value with a leading sign byte keeps only its last 32 bytes.
     */
    private static byte[] fixed(byte[] v) {
        byte[] out = new byte[32];
        int n = Math.min(32, v.length);
        System.arraycopy(v, v.length - n, out, 32 - n, n);
        return out;
    }
}
