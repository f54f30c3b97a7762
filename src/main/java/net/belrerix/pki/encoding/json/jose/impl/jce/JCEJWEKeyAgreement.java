/*
 * Performs ECDH key agreement for JWE over elliptic-curve keys through JCE. The private key is the
 * shared state: it is set by the PrivateKey or PrivateKeyInfo constructor, or replaced by
 * generateTempEccKeyPair, and ecdhkeyAgreement fails without it. The provider names and the random
 * source are optional, and null selects the JCE default.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWEKeyAgreement;
import net.belrerix.pki.PkiException;

/**
 * JWE密钥协商实现
 * <p>
 * 基于JCE实现基于ECC的密钥协商(ECDH) 支持的椭圆曲线:
 * <ul>
 * <li>P-192
 * <li>P-224
 * <li>P-256
 * <li>P-384
 * <li>P-521
 * </ul>
 */
public class JCEJWEKeyAgreement implements IJWEKeyAgreement {
	/**
	 * 密钥对生成器提供者
	 */
	private String keyPairProvider = null;

	/**
	 * 密钥协商提供者
	 */
	private String keyAgreementProvider = null;
	/**
	 * 密钥工厂提供者
	 */
	private String keyFactoryProvider = null;

	/**
	 * 安全随机数生成器
	 */
	private SecureRandom randomSecure = null;

	/**
	 * 私钥
	 */
	private PrivateKey privkey = null;

	/**
	 * 默认构造函数
	 */
	public JCEJWEKeyAgreement() {
	}

	/**
	 * 构造函数
	 * 
	 * @param keyPairProvider      - 密钥对生成器提供者
	 * @param keyFactoryProvider   - 密钥工厂提供者
	 * @param keyAgreementProvider - 密钥协商提供者
	 * @param randomSecure         - 安全随机数生成器
	 */
	public JCEJWEKeyAgreement(String keyPairProvider, String keyFactoryProvider, String keyAgreementProvider,
			SecureRandom randomSecure) {
		// This constructor sets no private key, so generateTempEccKeyPair has to run before
		// ecdhkeyAgreement on an instance built this way.
		this.keyPairProvider = keyPairProvider;
		this.randomSecure = randomSecure;
		this.keyAgreementProvider = keyAgreementProvider;
		this.keyFactoryProvider = keyFactoryProvider;
	}

	/**
	 * 使用私钥创建密钥协商实例
	 * 
	 * @param key - ECC私钥
	 */
	public JCEJWEKeyAgreement(PrivateKey key) {
		this.privkey = key;
	}

	/**
	 * 使用PKCS#8格式私钥信息创建密钥协商实例
	 * 
	 * @param pki - 私钥信息
	 * @throws PkiException 转换失败时抛出异常
	 */
	public JCEJWEKeyAgreement(PrivateKeyInfo pki) throws PkiException {
		// Only the id-ecPublicKey algorithm OID is accepted. The whole PrivateKeyInfo is
		// re-encoded as PKCS#8 DER and parsed by the default-provider EC KeyFactory.
		if (pki.getPrivateKeyAlgorithm().getOid().equals("1.2.840.10045.2.1")) {
			try {
				KeyFactory kf = KeyFactory.getInstance("EC");
				privkey = kf.generatePrivate(new PKCS8EncodedKeySpec(pki.getASN1Object().encode()));
			} catch (NoSuchAlgorithmException e) {
				throw new PkiException("generatePrivate fail", e);
			} catch (InvalidKeySpecException e) {
				throw new PkiException("generatePrivate fail", e);
			}
		} else {
			throw new PkiException("unknow PrivateKeyInfo");
		}
	}

	/**
	 * 获取椭圆曲线对应的密钥长度
	 * 
	 * @param oid - 椭圆曲线的OID
	 * @return 密钥长度(位)
	 * @throws UnsupportedException 曲线不支持时抛出异常
	 */
	private int getCurveKeySize(String oid) throws UnsupportedException {
		// The EC generator receives only this bit size, not the OID itself. For example,
		// 1.2.840.10045.3.1.7 gives 256, and an unlisted OID throws.
		if (oid.equals("1.2.840.10045.3.1.1")) {
			return 192;
		} else if (oid.equals("1.3.132.0.33")) {
			return 224;
		} else if (oid.equals("1.2.840.10045.3.1.7")) {
			return 256;
		} else if (oid.equals("1.3.132.0.34")) {
			return 384;
		} else if (oid.equals("1.3.132.0.35")) {
			return 521;
		} else {
			throw new UnsupportedException("unsupport curve:" + oid);
		}
	}

	/**
	 * 执行ECDH密钥协商
	 * 
	 * @param info - 对方公钥信息
	 * @return 协商的共享密钥
	 * @throws PkiException 协商失败时抛出异常
	 */
	@Override
	public byte[] ecdhkeyAgreement(SubjectPublicKeyInfo info) throws PkiException {
		try {
			// This exception is caught by the handler below and re-thrown with the
			// "ecdhkeyAgreement fail: " prefix.
			if (privkey == null)
				throw new PkiException("no privkey");

			KeyFactory kf = null;
			if (keyFactoryProvider != null) {
				kf = KeyFactory.getInstance("EC", keyFactoryProvider);
			} else {
				kf = KeyFactory.getInstance("EC");
			}
			// The peer key is re-encoded as X.509 SubjectPublicKeyInfo DER so X509EncodedKeySpec
			// can parse it.
			PublicKey remotePublicKey = kf.generatePublic(new X509EncodedKeySpec(info.getASN1Object().encode()));

			KeyAgreement agreement = null;
			if (keyAgreementProvider != null) {
				agreement = KeyAgreement.getInstance("ECDH", keyAgreementProvider);
			} else {
				agreement = KeyAgreement.getInstance("ECDH");
			}
			// Two-party ECDH needs a single doPhase with lastPhase set to true before
			// generateSecret returns the raw shared secret.
			agreement.init(privkey);
			agreement.doPhase(remotePublicKey, true);
			return agreement.generateSecret();
		} catch (Exception e) {
			// Only the message of the failure is kept, and the original cause is not attached.
			throw new PkiException("ecdhkeyAgreement fail: " + e.getMessage());
		}
	}

	/**
	 * 生成临时ECC密钥对
	 * 
	 * @param oid - 椭圆曲线的OID
	 * @return 生成的公钥信息
	 * @throws PkiException 密钥对生成失败时抛出异常
	 */
	@Override
	public SubjectPublicKeyInfo generateTempEccKeyPair(String oid) throws PkiException {
		try {
			KeyPairGenerator kpg = null;
			if (keyPairProvider != null) {
				kpg = KeyPairGenerator.getInstance("EC", keyPairProvider);
			} else {
				kpg = KeyPairGenerator.getInstance("EC");
			}
			// A null randomSecure leaves the choice of randomness to the generator's own default
			// source.
			if (randomSecure != null) {
				kpg.initialize(getCurveKeySize(oid), randomSecure);
			} else {
				kpg.initialize(getCurveKeySize(oid));
			}
			KeyPair kp = kpg.generateKeyPair();
			// Storing the new private key overwrites any earlier one, so the next ecdhkeyAgreement
			// pairs with this ephemeral key. The public half is returned re-decoded from its X.509
			// encoding.
			privkey = kp.getPrivate();
			return SubjectPublicKeyInfo.decode(kp.getPublic().getEncoded());
		} catch (Exception e) {
			throw new PkiException("generateTempEccKeyPair fail: " + e.getMessage());
		}
	}
}
