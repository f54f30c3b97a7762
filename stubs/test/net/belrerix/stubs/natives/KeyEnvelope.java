// Stand-in part (native library): an SM2 encryption key pair enveloped for the holder of an SM2 public key (Device.encodeEncryptKeyPair, encodeGBEncryptKeyPair).
package net.belrerix.stubs.natives;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;

import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.Cipher;
import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * A random SM4 key SM2-encrypted to the holder, the private key SM4-ECB encrypted under it (algo:
 * Cipher.SM4_ECB). The GB form is GB/T 35276's SM2EnvelopedKey (symAlgID SM4 1.2.156.10197.1.104, the
 * SM2Cipher, the public key point, the 32-byte private key encrypted); the other is GM/T 0016's (SKF)
 * ENVELOPEDKEYBLOB, ULONGs little-endian: version 1, SGD_SM4_ECB, 256 bits, ECCPRIVATEKEYBLOB's 64-byte
 * key field encrypted, the ECCPUBLICKEYBLOB of the key pair and the ECCCIPHERBLOB of the SM4 key.
 */
final class KeyEnvelope {
    private KeyEnvelope() {
    }

    static byte[] seal(boolean gb, int algo, long hPublicKey, PrivateKey priv) throws PkiException {
        PublicKey to = NativeState.get(hPublicKey, PublicKey.class);
        PublicKey pub = Algs.publicOf(priv);
        if (algo != Cipher.SM4_ECB || !Algs.isSm2(to) || !Algs.isSm2(pub)) {
            throw NativeState.fail(-9, "only an SM2 key pair enveloped with SM4 to an SM2 key");
        }
        byte[] key = NativeState.random(16);
        byte[] c = Algs.encrypt(0x40, to, key, null);
        byte[] point = SubjectPublicKeyInfo.getInstance(pub.getEncoded()).getPublicKeyData().getBytes();
        try {
            javax.crypto.Cipher sm4 = javax.crypto.Cipher.getInstance("SM4/ECB/NoPadding", NativeState.BC);
            sm4.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
            byte[] d = sm4.doFinal(Algs.unsigned(((ECPrivateKey) priv).getS(), gb ? 32 : 64));
            if (gb) {
                return new DERSequence(new ASN1Encodable[] {new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.104")),
                    ASN1Primitive.fromByteArray(Algs.sm2DerFromRaw(c)), new DERBitString(point), new DERBitString(d)})
                        .getEncoded(ASN1Encoding.DER);
            }
            byte[] zero = new byte[32];
            return ByteBuffer.allocate(275 + c.length).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(0x401).putInt(256)
                    .put(d).putInt(256).put(zero).put(point, 1, 32).put(zero).put(point, 33, 32).put(zero).put(c, 1, 32)
                    .put(zero).put(c, 33, 32).put(c, c.length - 32, 32).putInt(c.length - 97).put(c, 65, c.length - 97).array();
        } catch (Exception e) {
            throw NativeState.fail(-1, "envelope key pair fail: " + e.getMessage());
        }
    }
}
