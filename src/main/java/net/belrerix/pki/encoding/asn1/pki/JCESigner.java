/*
 * Signs data with either a JCE private key or an SM2 key pair, and the path is chosen by which of
 * the two fields a constructor filled. The PrivateKeyInfo constructors make that choice: SM2 keys
 * are kept as an ECCKeyPair, while RSA and EC keys are rebuilt through KeyFactory from their
 * PKCS#8 encoding. init must come before update and sign. For SM2 it prepares an SM3 digest seeded
 * with the public key's Z value; otherwise it builds a java.security.Signature resolved from the
 * algorithm identifier and the alias map. The one-shot sign(algo, buf, offset, length) runs init,
 * update and sign in that order.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.HashMap;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.ASN1Object;

/**
 * 实现Signable接口，用私钥对象的形式实现签名
 */
public final class JCESigner implements MultiStepSignable, Signable {
    /**
     * Extra OID-to-name aliases handed to JCEVerifier.getSignatureAlgorithmName during init;
     * filled by addSignatureAlgorithmAlias.
     */
    private HashMap<String, String> map = new HashMap<String, String>();
    private PrivateKey privkey;
    /**
     * Each constructor sets privkey or sm2; a non-null sm2 sends init, update and sign down the
     * SM2/SM3 path.
     */
    private ECCKeyPair sm2;
    /**
     * Created by init and null until then, which update and sign report as "init first".
     */
    private Signature signObj = null;
    private SM3 sm3 = null;

    public JCESigner(PrivateKey key) {
        this.privkey = key;
    }

    public JCESigner(ECCKeyPair key) {
        this.sm2 = key;
    }

    /**
     * 构造函数，设置私钥
     *
     * @param key: 私钥
     * @throws PkiException 处理异常
     */
    public JCESigner(PrivateKeyInfo key) throws PkiException {
        // SM2 keys bypass KeyFactory and are later signed through the ECCKeyPair itself.
        if (key.isSM2()) {
            this.sm2 = key.getSM2KeyPair();
            return;
        }
        String algo = key.getPrivateKeyAlgorithm().getOid();
        String algoName = null;
        // Both listed RSA OIDs map to an RSA key factory; any other non-SM2 OID is rejected.
        if (algo.equals("1.2.840.113549.1.1.1") || algo.equals("1.2.840.113549.1.1.10")) {
            algoName = "RSA";
        } else if (algo.equals("1.2.840.10045.2.1")) {
            algoName = "EC";
        } else {
            throw new PkiException("unknow PrivateKeyInfo");
        }
        try {
            // The whole PrivateKeyInfo is re-encoded and handed over as a PKCS#8 spec, so the key
            // factory parses the same structure.
            privkey = KeyFactory.getInstance(algoName).generatePrivate(new PKCS8EncodedKeySpec(key.getASN1Object().encode()));
        } catch (NoSuchAlgorithmException e) {
            throw new PkiException("generatePrivate fail", e);
        } catch (InvalidKeySpecException e) {
            throw new PkiException("generatePrivate fail", e);
        }
    }

    /**
     * 构造函数，设置私钥
     *
     * @param key:      私钥
     * @param provider: 处理指定的密钥的提供者
     * @throws PkiException 处理异常
     */
    public JCESigner(PrivateKeyInfo key, String provider) throws PkiException {
        if (key.isSM2()) {
            this.sm2 = key.getSM2KeyPair();
            return;
        }
        String algo = key.getPrivateKeyAlgorithm().getOid();
        String algoName = null;
        if (algo.equals("1.2.840.113549.1.1.1") || algo.equals("1.2.840.113549.1.1.10")) {
            algoName = "RSA";
        } else if (algo.equals("1.2.840.10045.2.1")) {
            algoName = "EC";
        } else {
            throw new PkiException("unknow PrivateKeyInfo");
        }
        try {
            // Same as the other constructor, except the named provider must supply the key
            // factory; an unregistered name surfaces as a wrapped NoSuchProviderException.
            privkey = KeyFactory.getInstance(algoName, provider).generatePrivate(new PKCS8EncodedKeySpec(key.getASN1Object().encode()));
        } catch (NoSuchAlgorithmException e) {
            throw new PkiException("generatePrivate fail", e);
        } catch (InvalidKeySpecException e) {
            throw new PkiException("generatePrivate fail", e);
        } catch (NoSuchProviderException e) {
            throw new PkiException("generatePrivate fail", e);
        }
    }

    private void sm2Init(AlgorithmIdentifier algo) throws PkiException {
        // An SM2 key signs only under this one algorithm OID; anything else is treated as a
        // key/algorithm mismatch.
        if (!algo.getOid().equals("1.2.156.10197.1.501")) {
            throw new PkiException("not sm2 sign,private key mismatch");
        }
        // Z, derived from the public key, is hashed ahead of the message, so the final SM3 digest
        // covers Z followed by all update data.
        byte[] Z = sm2.getPublicKey().computeZ();
        sm3 = new SM3();
        sm3.update(Z);
    }

    /**
     * A later alias for the same OID replaces the earlier one and affects only init calls made
     * afterwards.
     */
    public void addSignatureAlgorithmAlias(String oid, String name) {
        map.put(oid, name);
    }

    @Override
    public void init(AlgorithmIdentifier algo) throws PkiException {
        if (sm2 != null) {
            sm2Init(algo);
            return;
        }
        String algoName = JCEVerifier.getSignatureAlgorithmName(map, algo);
        if (algoName == null) {
            throw new PkiException("unknown signature algorithm " + algo.getOid());
        }

        PSSParameterSpec params = null;
        try {
            // When the resolved name is the PSS OID itself, the real algorithm name and the
            // PSSParameterSpec are read from the identifier's parameters.
            if (algoName.equals("1.2.840.113549.1.1.10")) {
                ASN1Object param = algo.getParam();
                params = JCEVerifier.toPSSParameterSpec(param);
                algoName = JCEVerifier.toPSSAlgoName(param);
            }
            signObj = Signature.getInstance(algoName);
            signObj.initSign(privkey);
            if (params != null) {
                // Parameters are applied after initSign, so the Signature object is already bound
                // to the key.
                signObj.setParameter(params);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new PkiException("NoSuchAlgorithmException: " + e.getMessage(), e);
        } catch (InvalidKeyException e) {
            throw new PkiException("InvalidKeyException: " + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new PkiException("InvalidAlgorithmParameterException: " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] sign() throws PkiException {
        if (sm2 != null) {
            if (sm3 == null) {
                throw new PkiException("init first");
            }
            // H is the SM3 digest of Z plus all updated data; the SM2 signature is computed over
            // this hash.
            byte[] H = sm3.doFinal();
            // Z is fed in again after the digest is taken, so the next message signed by this
            // object also starts with Z without another init.
            sm3.update(sm2.getPublicKey().computeZ());
            // Signs using the shared JCE random generator and returns the encoded signature value.
            return sm2.SM2SignHash(H, JCESecureRandomGenerator.getInstance()).encode();
        }
        if (signObj == null) {
            throw new PkiException("init first");
        }
        try {
            return signObj.sign();
        } catch (SignatureException e) {
            throw new PkiException("SignatureException: " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] sign(AlgorithmIdentifier algo, byte[] buf, int offset, int length) throws PkiException {
        // init creates a fresh SM3 or Signature object, so any data passed to update earlier is
        // discarded.
        init(algo);
        update(buf, offset, length);
        return sign();
    }

    @Override
    public void update(byte[] buf, int offset, int length) throws PkiException {
        if (sm2 != null) {
            if (sm3 == null) {
                throw new PkiException("init first");
            }
            sm3.update(buf, offset, length);
            return;
        }
        if (signObj == null) {
            throw new PkiException("init first");
        }
        try {
            signObj.update(buf, offset, length);
        } catch (SignatureException e) {
            throw new PkiException("SignatureException: " + e.getMessage(), e);
        }
    }
}
