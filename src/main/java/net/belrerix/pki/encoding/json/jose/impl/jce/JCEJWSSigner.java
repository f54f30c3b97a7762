/*
 * Produces JWS signatures with a JCESigner built from whichever key form the constructor receives.
 * sign uses JCEJWSVerifier's name-to-identifier table, so signing and verifying resolve a name to
 * the same algorithm. It then converts elliptic-curve signatures from the DER form the signer
 * returns into the fixed-width form that JWS carries.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.security.PrivateKey;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.ECDSASigValue;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWSSign;

/**
 * IJWSSign基于JCE实现
 */
public class JCEJWSSigner implements IJWSSign {
	private JCESigner jceSigner = null;
	
	/**
	 * 构造函数
	 * @param privateKey	私钥
	 */
	public JCEJWSSigner(PrivateKey privateKey) {
		jceSigner = new JCESigner(privateKey);
	}
	
	/**
	 * 构造函数
	 * @param keyPair	密钥对
	 */
	public JCEJWSSigner(ECCKeyPair keyPair) {
		jceSigner = new JCESigner(keyPair);
	}
	
	/**
	 * 构造函数
	 * @param privateKeyInfo	私钥（PKCS#8格式）
	 * @throws PkiException
	 */
	public JCEJWSSigner(PrivateKeyInfo privateKeyInfo) throws PkiException {
		jceSigner = new JCESigner(privateKeyInfo);
	}
	
	/**
	 * 构造函数
	 * @param privateKeyInfo	私钥（PKCS#8格式）
	 * @param providerClassName	提供者类名
	 * @throws PkiException
	 */
	public JCEJWSSigner(PrivateKeyInfo privateKeyInfo, String providerClassName) throws PkiException {
		jceSigner = new JCESigner(privateKeyInfo, providerClassName);
	}
	
	/**
	 * 增加一个签名算法别名，重复调用可以增加多个。
	 * @param alias		算法别名
	 * @param algoName	原算法名称
	 */
	public void addSignatureAlgorithmAlias(String alias, String algoName) {
		jceSigner.addSignatureAlgorithmAlias(alias, algoName);
	}

	@Override
	public byte[] sign(String algoName, byte[] data, int off, int len) throws PkiException {
		AlgorithmIdentifier algoId = JCEJWSVerifier.getAlgorithmIdentifierAlgo(algoName);
		byte[] sign = jceSigner.sign(algoId, data, off, len);
		// eccBits is the curve size in bits, not the hash size: ES512 uses 521, and SM2_1 shares
		// 256 with ES256. RS and PS names leave ecdsa false, so their signature is returned
		// exactly as the signer produced it.
		boolean ecdsa = false;
		int eccBits = 0;
		if(algoName.equals("ES256")) {
			eccBits = 256;
			ecdsa = true;
		} else if(algoName.equals("ES384")) {
			eccBits = 384;
			ecdsa = true;
		} else if(algoName.equals("ES512")) {
			eccBits = 521;
			ecdsa = true;
		} else if(algoName.equals("SM2_1")) {
			eccBits = 256;
			ecdsa = true;
		}
		if(ecdsa) {
			// Decodes the DER sequence of r and s and rewrites it as fixed-length values sized
			// from eccBits. verifySignature in JCEJWSVerifier performs the reverse step.
			sign = ECDSASigValue.decode(sign).encodeNonASN1(eccBits);
		}
		return sign;
	}
}
