/*
 * Encrypts data under a library PublicKey for RSA PKCS#1 v1.5, RSA-OAEP and SM2. encrypt() maps
 * the algorithm OID to a JCA transformation, rebuilds a JCA public key from the key's
 * SubjectPublicKeyInfo DER through KeyFactory, builds OAEP parameters from the identifier when
 * needed, and runs a Cipher. Optional provider names steer the KeyFactory and Cipher lookups
 * separately. When the transformation is SM2 and the JCA path fails for lack of algorithm or key
 * support, it falls back to the library's own SM2 encryption with the shared default random
 * generator. The OID table and OAEP parsing are package-visible and reused by
 * JCEPrivateKeyDecrypter.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.PkiException;

/**
 * 基于java加密扩展的公钥加密器<br/>
 * <p><b>异步线程安全型</b></p>
 */

public final class JCEPublicKeyEncrypter implements PublicKeyEncrypter {
    /**
     * Provider for Cipher.getInstance; null means default provider search.
     */
    private String cipherProvider;
    /**
     * Provider for KeyFactory.getInstance, independent of cipherProvider; null means default.
     */
    private String keyFactoryProvider;

    /**
     * construct with default jce provider
     */
    public JCEPublicKeyEncrypter() {
        this.cipherProvider = null;
        this.keyFactoryProvider = null;
    }

    /**
     * construct with jce provider
     *
     * @param cipherProvider     jce Cipher provider
     * @param keyFactoryProvider jce KeyFactory provider
     */
    public JCEPublicKeyEncrypter(String cipherProvider, String keyFactoryProvider) {
        this.cipherProvider = null;
        this.keyFactoryProvider = null;
        this.cipherProvider = cipherProvider;
        this.keyFactoryProvider = keyFactoryProvider;
    }

    /**
     * Returns a JCA transformation or null; e.g. "1.2.840.113549.1.1.7" gives
     * "RSA/ECB/OAEPPadding", the string callers compare against to decide whether OAEP parameters
     * are needed.
     */
    static String getJCEPublicKeyAlgorithm(String oid) {
        if (oid.equals("1.2.840.113549.1.1.1")) {
            return "RSA/ECB/PKCS1Padding";
        } else if (oid.equals("1.2.156.10197.1.301.3")) {
            return "SM2/ECB/NoPadding";
        } else if (oid.equals("1.2.840.113549.1.1.7")) {
            return "RSA/ECB/OAEPPadding";
        }
        return null;
    }

    /**
     * Only reached from encrypt's SM2 fallback.
     */
    private byte[] sm2Encrypt(PublicKey key, byte[] src, int off, int len)
            throws PkiException {
        BitString bits = key.toSubjectPublicKeyInfo().getSubjectPublicKey();
        // A bit string that is not a whole number of bytes cannot hold an encoded point and is
        // rejected.
        if (bits.getUnusedBits() != 0) {
            throw new PkiException("bad sm2 public key");
        }
        // Parse returns null for bytes that are not a valid point on the SM2 curve.
        net.belrerix.pki.algorithm.ecc.ECCPublicKey pub = net.belrerix.pki.algorithm.ecc.ECCPublicKey.Parse(Curve.getSM2Curve(), bits.getValue());
        if (pub == null) {
            throw new PkiException("bad sm2 public key");
        }
        // Copies the slice for SM2Encrypt, which takes a whole array; an out-of-range off or len
        // throws from System.arraycopy.
        byte[] srcCopy = new byte[len];
        System.arraycopy(src, off, srcCopy, 0, len);
        net.belrerix.pki.algorithm.ecc.SM2Cipher cip = pub.SM2Encrypt(srcCopy, JCESecureRandomGenerator.getInstance());
        // Zeroes the plaintext copy before the result check, so it is cleared on failure as well.
        Arrays.fill(srcCopy, (byte) 0);
        if (cip == null) {
            throw new PkiException("sm2 encrypt fail");
        }
        return cip.encode();
    }

    /**
     * Requires the identifier's parameters to be an RSAES-OAEP-params SEQUENCE; null or any other
     * ASN.1 type throws PkiException.
     */
    static OAEPParameterSpec toOAEPParameterSpec(ASN1Object param) throws PkiException {
        if (param == null) {
            throw new PkiException("no pss param");
        }
        if (!(param instanceof Sequence)) {
            throw new PkiException("bad pss param,not sequence");
        }
        return toOAEPParameterSpec(new RSAESOAEPParams((Sequence) param));
    }

    private static OAEPParameterSpec toOAEPParameterSpec(RSAESOAEPParams param) throws PkiException {
        // an oid without a known JCE name maps to itself
        String hashalgo = param.getHashAlgorithm().getOid();
        hashalgo = JCEHasher.getDefaultHashAlgorithmName(hashalgo);
        // Unchanged means unmapped: e.g. SHA-256's OID becomes "SHA-256" and passes, while an
        // unlisted OID comes back as itself and is rejected.
        if (hashalgo.equals(param.getHashAlgorithm().getOid())) {
            throw new PkiException("bad oaep param,unknown hash algo");
        }
        // The MGF1 digest is checked the same way and may differ from the main digest.
        String mgf1hashalgo = param.getMgf1HashAlgorithm().getOid();
        mgf1hashalgo = JCEHasher.getDefaultHashAlgorithmName(mgf1hashalgo);
        if (mgf1hashalgo.equals(param.getMgf1HashAlgorithm().getOid())) {
            throw new PkiException("bad mgf1 param,unknown hash algo");
        }
        // The label goes in as PSource.PSpecified, so decryption must use the same label for OAEP
        // to succeed.
        byte[] label = param.getLabel();
        return new OAEPParameterSpec(
                hashalgo,
                "MGF1",
                new MGF1ParameterSpec(mgf1hashalgo),
                new PSource.PSpecified(label));
    }

    /**
     * Each JCA exception is wrapped in PkiException, except that three of them trigger the SM2
     * fallback when the transformation is SM2.
     */
    @Override
    public byte[] encrypt(PublicKey key, AlgorithmIdentifier algo, byte[] src, int off, int len)
            throws PkiException {
        String oid = algo.getOid();
        String jceKeyType = getJCEPublicKeyAlgorithm(oid);
        if (jceKeyType == null) {
            throw new PkiException("unknown public key encrypt algorithm " + oid);
        }

        // The key spec is the DER SubjectPublicKeyInfo, the X.509 form that
        // KeyFactory.generatePublic accepts.
        X509EncodedKeySpec keyspec = new X509EncodedKeySpec(key.toSubjectPublicKeyInfo().getASN1Object().encode());
        // The KeyFactory key type comes from JCEVerifier; a null type stops before any JCA lookup.
        String jcePkct = JCEVerifier.getKeyType(key);
        if (jcePkct == null) {
            throw new PkiException("unknown publick key");
        }
        try {
            KeyFactory factory;
            if (keyFactoryProvider != null) {
                factory = KeyFactory.getInstance(jcePkct, keyFactoryProvider);
            } else {
                factory = KeyFactory.getInstance(jcePkct);
            }
            java.security.PublicKey pubkey = factory.generatePublic(keyspec);
            OAEPParameterSpec param = null;
            // Parameters are parsed inside the try, so a bad OAEP parameter throws PkiException
            // directly rather than a JCA exception.
            if ("RSA/ECB/OAEPPadding".equals(jceKeyType)) {
                param = toOAEPParameterSpec(algo.getParam());
            }
            Cipher cipher;
            if (cipherProvider != null) {
                cipher = Cipher.getInstance(jceKeyType, cipherProvider);
            } else {
                cipher = Cipher.getInstance(jceKeyType);
            }
            if (param != null) {
                cipher.init(Cipher.ENCRYPT_MODE, pubkey, param);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, pubkey);
            }
            return cipher.doFinal(src, off, len);
        } catch (NoSuchAlgorithmException e) {
            // A missing KeyFactory or Cipher algorithm sends SM2 to the built-in implementation;
            // other algorithms report the error.
            if (!"SM2/ECB/NoPadding".equals(jceKeyType)) {
                throw new PkiException("NoSuchAlgorithmException: " + e.getMessage());
            }
            // 处理没有SM2 Cipher实现的环境
            return sm2Encrypt(key, src, off, len);
        } catch (InvalidKeyException e) {
            // A provider that rejects the rebuilt SM2 key also triggers the fallback.
            if (!"SM2/ECB/NoPadding".equals(jceKeyType)) {
                throw new PkiException("InvalidKeyException: " + e.getMessage(), e);
            }
            // 处理没有SM2 Cipher实现的环境
            return sm2Encrypt(key, src, off, len);
        } catch (NoSuchPaddingException e) {
            throw new PkiException("NoSuchPaddingException: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            throw new PkiException("IllegalBlockSizeException: " + e.getMessage(), e);
        } catch (BadPaddingException e) {
            throw new PkiException("BadPaddingException: " + e.getMessage(), e);
        } catch (NoSuchProviderException e) {
            throw new PkiException("NoSuchProviderException: " + e.getMessage(), e);
        } catch (InvalidKeySpecException e) {
            // An SM2 key spec the KeyFactory cannot parse falls back too; sm2Encrypt then parses
            // the key itself from the bit string.
            if (!"SM2/ECB/NoPadding".equals(jceKeyType)) {
                throw new PkiException("InvalidKeySpecException: " + e.getMessage(), e);
            }
            // 处理没有SM2 Cipher实现的环境
            return sm2Encrypt(key, src, off, len);
        } catch (InvalidAlgorithmParameterException e) {
            throw new PkiException("InvalidAlgorithmParameterException: " + e.getMessage(), e);
        }
    }
}
