/*
 * Decrypts data with a private key held either as a JCA PrivateKey or as an SM2 key pair from the
 * library's ECC code. Each constructor sets one of the two fields. A PrivateKeyInfo goes to the
 * SM2 form when it reports SM2; otherwise its DER encoding is parsed as PKCS#8 into an RSA or EC
 * JCA key. decrypt() takes the SM2 path whenever the key pair is set, and otherwise maps the
 * algorithm OID to a JCA Cipher transformation through JCEPublicKeyEncrypter's shared table,
 * adding OAEP parameters when needed.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;

import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.PkiException;

/**
 * java加密扩展PrivateKey<br/>
 * <p><b>异步线程安全型</b></p>
 */

public final class JCEPrivateKeyDecrypter implements PrivateKeyDecrypter {
    /**
     * Set for RSA/EC keys; unused whenever sm2 is set.
     */
    private java.security.PrivateKey privkey;
    /**
     * When non-null, decrypt goes through sm2Decrypt and privkey is ignored.
     */
    private ECCKeyPair sm2;

    /**
     * construct from jce PrivateKey
     *
     * @param key jce PrivateKey
     */
    public JCEPrivateKeyDecrypter(java.security.PrivateKey key) {
        this.privkey = key;
    }

    /**
     * construct from sm2 key pair
     *
     * @param key sm2 key pair
     */
    public JCEPrivateKeyDecrypter(ECCKeyPair key) {
        this.sm2 = key;
    }

    /**
     * construct from PrivateKeyInfo
     *
     * @param privateKey PrivateKeyInfo
     * @throws PkiException unsupported algorithm
     */
    public JCEPrivateKeyDecrypter(PrivateKeyInfo privateKey) throws PkiException {
        // SM2 keys bypass KeyFactory entirely.
        if (privateKey.isSM2()) {
            this.sm2 = privateKey.getSM2KeyPair();
            return;
        }
        AlgorithmIdentifier pkena = privateKey.getPrivateKeyAlgorithm();
        String keyalgo = pkena.getOid();
        String jceKeyType;
        // Both the plain RSA and the RSAES-OAEP key OIDs yield an RSA KeyFactory; any OID other
        // than these and EC is rejected before any JCA call.
        if (keyalgo.equals("1.2.840.113549.1.1.1")
                || keyalgo.equals("1.2.840.113549.1.1.7")) {// rsa/rsa-oaep
            jceKeyType = "RSA";
        } else if (keyalgo.equals("1.2.840.10045.2.1")) {// ec public key
            jceKeyType = "EC";
        } else {
            throw new PkiException("unknow PrivateKeyInfo");
        }
        try {
            KeyFactory factory = KeyFactory.getInstance(jceKeyType);
            // Re-encodes the whole PrivateKeyInfo to DER, which is the PKCS#8 form that KeyFactory
            // expects.
            PKCS8EncodedKeySpec keyspec = new PKCS8EncodedKeySpec(privateKey.getASN1Object().encode());
            this.privkey = factory.generatePrivate(keyspec);
        } catch (NoSuchAlgorithmException e) {
            throw new PkiException("generatePrivate fail", e);
        } catch (InvalidKeySpecException e) {
            throw new PkiException("generatePrivate fail", e);
        }
    }


    /**
     * construct from PrivateKeyInfo
     *
     * @param privateKey PrivateKeyInfo
     * @param provider   jce provider name
     * @throws PkiException unsupported algorithm
     */
    public JCEPrivateKeyDecrypter(PrivateKeyInfo privateKey, String provider) throws PkiException {
        // Same flow as the constructor above, except that KeyFactory comes from the named
        // provider, which adds NoSuchProviderException; decrypt still looks up its Cipher without
        // a provider.
        if (privateKey.isSM2()) {
            this.sm2 = privateKey.getSM2KeyPair();
            return;
        }
        AlgorithmIdentifier pkena = privateKey.getPrivateKeyAlgorithm();
        String keyalgo = pkena.getOid();
        String jceKeyType;
        if (keyalgo.equals("1.2.840.113549.1.1.1")
                || keyalgo.equals("1.2.840.113549.1.1.7")) {// rsa/rsa-oaep
            jceKeyType = "RSA";
        } else if (keyalgo.equals("1.2.840.10045.2.1")) {// ec public key
            jceKeyType = "EC";
        } else {
            throw new PkiException("unknow PrivateKeyInfo");
        }
        try {
            KeyFactory factory = KeyFactory.getInstance(jceKeyType, provider);
            PKCS8EncodedKeySpec keyspec = new PKCS8EncodedKeySpec(privateKey.getASN1Object().encode());
            this.privkey = factory.generatePrivate(keyspec);
        } catch (NoSuchAlgorithmException e) {
            throw new PkiException("generatePrivate fail", e);
        } catch (InvalidKeySpecException e) {
            throw new PkiException("generatePrivate fail", e);
        } catch (NoSuchProviderException e) {
            throw new PkiException("generatePrivate fail", e);
        }
    }

    /**
     * An SM2 key accepts only the SM2 encryption OID; e.g. an RSA OID here throws instead of
     * trying RSA.
     */
    private byte[] sm2Decrypt(AlgorithmIdentifier algo, byte[] src, int off, int len)
            throws PkiException {
        if (!algo.getOid().equals("1.2.156.10197.1.301.3")) {
            throw new PkiException("no sm2 decrypt,privkey mismatch");
        }
        // Copies the slice because SM2Cipher.parse takes a whole array; an out-of-range off or len
        // throws from System.arraycopy.
        byte[] derSrc = new byte[len];
        System.arraycopy(src, off, derSrc, 0, len);
        // Parses the DER ciphertext against the SM2 curve before the key pair decrypts it.
        net.belrerix.pki.algorithm.ecc.SM2Cipher sm2c = net.belrerix.pki.algorithm.ecc.SM2Cipher.parse(Curve.getSM2Curve(), derSrc);
        return sm2.SM2Decrypt(sm2c);
    }

    /**
     * Returns the plaintext of src[off, off+len); each JCA exception is wrapped in PkiException
     * with the cause kept.
     */
    @Override
    public byte[] decrypt(AlgorithmIdentifier algo, byte[] src, int off, int len)
            throws PkiException {
        if (sm2 != null) {
            return sm2Decrypt(algo, src, off, len);
        }
        String oid = algo.getOid();
        String jceKeyType = JCEPublicKeyEncrypter.getJCEPublicKeyAlgorithm(oid);
        // OIDs outside the three known encryption OIDs fail here.
        if (jceKeyType == null) {
            throw new PkiException("unknown public key encrypt algorithm " + oid);
        }
        OAEPParameterSpec param = null;
        // OAEP needs parameters from the AlgorithmIdentifier; missing or non-SEQUENCE parameters
        // throw PkiException.
        if ("RSA/ECB/OAEPPadding".equals(jceKeyType)) {
            param = JCEPublicKeyEncrypter.toOAEPParameterSpec(algo.getParam());
        }
        try {
            // Default-provider Cipher; an SM2 OID with a JCA privkey depends on an installed
            // provider supplying "SM2/ECB/NoPadding".
            Cipher cipher = Cipher.getInstance(jceKeyType);
            if (param != null) {
                cipher.init(Cipher.DECRYPT_MODE, privkey, param);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, privkey);
            }
            // A wrong key or corrupted ciphertext surfaces as BadPaddingException, rethrown below.
            return cipher.doFinal(src, off, len);
        } catch (NoSuchAlgorithmException e) {
            throw new PkiException("NoSuchAlgorithmException: " + e.getMessage(), e);
        } catch (InvalidKeyException e) {
            throw new PkiException("InvalidKeyException: " + e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            throw new PkiException("NoSuchPaddingException: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            throw new PkiException("IllegalBlockSizeException: " + e.getMessage(), e);
        } catch (BadPaddingException e) {
            throw new PkiException("BadPaddingException: " + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new PkiException("InvalidAlgorithmParameterException: " + e.getMessage(), e);
        }
    }
}
