/*
 * Verifies signatures through the JCE, with a built-in SM2/SM3 path when the JCE cannot handle
 * SM3withSM2. init maps the AlgorithmIdentifier OID to a JCE name (aliases first, then the fixed
 * table, with RSASSA-PSS parameters decoded separately), builds the public key through a
 * KeyFactory and prepares a Signature object. When the fallback is taken, sm2PublicKey and sm3 are
 * set instead of signObj, and update and verify route to whichever state init left. Calls must run
 * init, then update any number of times, then verify.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;

/**
 * JCE签名验证
 */
public final class JCEVerifier implements MultiStepVerifible, Verifible {

	/**
	 * Set by init on the JCE path; it stays null on the SM2 path, where sm2PublicKey is set
	 * instead.
	 */
	private Signature signObj;
	private String keyFactoryProvider = null;
	private String signatureProvider = null;
	/**
	 * OID-to-name aliases from addSignatureAlgorithmAlias; they take precedence over the built-in
	 * table.
	 */
	private HashMap<String,String> map = new HashMap<String,String>();

	private net.belrerix.pki.algorithm.ecc.ECCPublicKey sm2PublicKey = null;
	/**
	 * Running SM3 digest for the SM2 path, seeded with the key's Z value before any message data.
	 */
	private SM3 sm3 = null;

	/**
	 * 构造函数，使用系统默认JCE Provider
	 */
	public JCEVerifier() {
	}

	/**
	 * 构造函数
	 * @param signatureProvider Signature Provider
	 * @param keyFactoryProvider KeyFactory Provider
	 */
	public JCEVerifier(final String signatureProvider,
			final String keyFactoryProvider) {
		this.signatureProvider= signatureProvider;
		this.keyFactoryProvider= keyFactoryProvider;
	}

	/**
	 * Unknown OIDs come back unchanged, so callers detect them by comparing with the input; the
	 * PSS OID is one such case and is handled in init. Two different OIDs map to SM3withSM2.
	 */
	static private String getDefaultSignatureAlgorithmName(String oid) {
		if (oid.equals("1.2.840.113549.1.1.5"))
			return "SHA1withRSA";
		else if (oid.equals("1.2.156.10197.1.501"))
			return "SM3withSM2";
		else if (oid.equals("1.2.840.113549.1.1.4"))
			return "MD5withRSA";
		else if (oid.equals("1.2.840.113549.1.1.14"))
			return "SHA224withRSA";
		else if (oid.equals("1.2.840.113549.1.1.11"))
			return "SHA256withRSA";
		else if (oid.equals("1.2.840.113549.1.1.12"))
			return "SHA384withRSA";
		else if (oid.equals("1.2.840.113549.1.1.13"))
			return "SHA512withRSA";
		else if (oid.equals("1.2.840.113549.1.1.15")) 
			return "SHA512_224withRSA";
		else if (oid.equals("1.2.840.113549.1.1.16")) 
			return "SHA512_256withRSA";
		else if (oid.equals("2.16.840.1.101.3.4.3.13"))
			return "SHA3-224withRSA";
		else if (oid.equals("2.16.840.1.101.3.4.3.14"))
			return "SHA3-256withRSA";
		else if (oid.equals("2.16.840.1.101.3.4.3.15"))
			return "SHA3-384withRSA";
		else if (oid.equals("2.16.840.1.101.3.4.3.16"))
			return "SHA3-512withRSA";
		else if (oid.equals("1.2.156.10197.1.504"))
			return "SM3withRSA";
		else if (oid.equals("1.2.840.113549.1.1.2"))
			return "MD2withRSA";
		else if (oid.equals("1.2.840.10040.4.3"))
			return "SHA1withDSA";
		else if (oid.equals("2.16.840.1.101.3.4.3.1"))
			return "SHA224withDSA";
		else if (oid.equals("2.16.840.1.101.3.4.3.2"))
			return "SHA256withDSA";
		else if (oid.equals("1.2.840.10045.4.1"))
			return "SHA1withECDSA";
		else if (oid.equals("1.2.840.10045.4.3.1"))
			return "SHA224withECDSA";
		else if (oid.equals("1.2.840.10045.4.3.2"))
			return "SHA256withECDSA";
		else if (oid.equals("1.2.840.10045.4.3.3"))
			return "SHA384withECDSA";
		else if (oid.equals("1.2.840.10045.4.3.4"))
			return "SHA512withECDSA";
		else if (oid.equals("2.16.840.1.101.3.4.3.9"))
			return "SHA3-224withECDSA";
		else if (oid.equals("2.16.840.1.101.3.4.3.10"))
			return "SHA3-256withECDSA";
		else if (oid.equals("2.16.840.1.101.3.4.3.11"))
			return "SHA3-384withECDSA";
		else if (oid.equals("2.16.840.1.101.3.4.3.12"))
			return "SHA3-512withECDSA";
		else if (oid.equals("1.2.156.10197.1.301.1"))
			return "SM3withSM2";
		else 
			return oid;
	}

	/**
	 * Same unchanged-OID convention as the table above; used here only to form the PSS algorithm
	 * name.
	 */
	static private String getHashAlgorithmName(String oid) {
		if (oid.equals("1.3.14.3.2.26"))
			return "SHA1";
		else if (oid.equals("1.2.156.10197.1.401"))
			return "SM3";
		else if (oid.equals("1.2.840.113549.2.5"))
			return "MD5";
		else if (oid.equals("2.16.840.1.101.3.4.2.4"))
			return "SHA224";
		else if (oid.equals("2.16.840.1.101.3.4.2.1"))
			return "SHA256";
		else if (oid.equals("2.16.840.1.101.3.4.2.2"))
			return "SHA384";
		else if (oid.equals("2.16.840.1.101.3.4.2.3"))
			return "SHA512";
		else if (oid.equals("1.2.840.113549.2.2"))
			return "MD2";
		else if(oid.equals("2.16.840.1.101.3.4.2.5"))
			return "SHA512-224";
		else if(oid.equals("2.16.840.1.101.3.4.2.6"))
			return "SHA512-256";
		else if (oid.equals("2.16.840.1.101.3.4.2.7"))
			return "SHA3-224";
		else if (oid.equals("2.16.840.1.101.3.4.2.8"))
			return "SHA3-256";
		else if (oid.equals("2.16.840.1.101.3.4.2.9"))
			return "SHA3-384";
		else if (oid.equals("2.16.840.1.101.3.4.2.10"))
			return "SHA3-512";
		else 
			return oid;
	}

	/**
	 * Returns the KeyFactory algorithm name; null for any other key class, which init reports as
	 * an unknown key.
	 */
	static String getKeyType(PublicKey key) {
		if (key instanceof RSAPublicKey)
			return "RSA";
		else if (key instanceof DSAPublicKey)
			return "DSA";
		else if (key instanceof ECCPublicKey)
			return "EC";
		else 
			return null;
	}

	/**
	 * Alias lookup comes first, so an alias can replace a table entry or name an OID the table
	 * lacks.
	 */
	static String getSignatureAlgorithmName( HashMap<String,String> map,
			AlgorithmIdentifier algo) {
		String oid = algo.getOid();
		String value = map.get(oid);

		if (value != null)
			return value;
		else
			return getDefaultSignatureAlgorithmName(oid);
	}

	/**
	 * Rejects a subject public key whose bit string has unused bits, parses it as a point on the
	 * SM2 curve, and starts the SM3 digest with computeZ, the prefix SM2 hashing places before the
	 * message.
	 */
	private void sm2Init(PublicKey key) throws PkiException {
		BitString bs = key.toSubjectPublicKeyInfo().getSubjectPublicKey();
		if (bs.getUnusedBits() != 0)
			throw new PkiException("bad sm2 public key");

		sm2PublicKey = net.belrerix.pki.algorithm.ecc.ECCPublicKey.Parse(Curve.getSM2Curve(), bs.getValue());
		if (sm2PublicKey == null) {
			throw new PkiException("bad sm2 public key");
		}

		sm3 = new SM3();
		sm3.update(sm2PublicKey.computeZ());
	}

	/**
	 * For a hash OID of 2.16.840.1.101.3.4.2.1 this yields SHA256withRSAandMGF1; an unmapped hash
	 * is rejected because its returned name equals its OID.
	 */
	static String toPSSAlgoName(ASN1Object pssObj)throws PkiException {
		if (pssObj == null)
			throw new PkiException("no pss param");

		if (!(pssObj instanceof Sequence))
			throw new PkiException("bad pss param,not sequence");

		RSASSAPSSParams p = new RSASSAPSSParams((Sequence)pssObj);
		String hashAlgorithmOid = p.
				getHashAlgorithm().getOid();

		String hashAlgorithmName = 	getHashAlgorithmName(hashAlgorithmOid);
		if (hashAlgorithmName.equals(hashAlgorithmOid))
			throw new PkiException("bad pss param,unknown hash algo");

		return hashAlgorithmName + "withRSAandMGF1";
	}

	/**
	 * Checks the message hash and the MGF1 hash the same way, requires trailerField 1, and passes
	 * the salt length through unchanged.
	 */
	static PSSParameterSpec toPSSParameterSpec(ASN1Object pssObj)throws PkiException {
		if (pssObj == null)
			throw new PkiException("no pss param");

		if (!(pssObj instanceof Sequence))
			throw new PkiException("bad pss param,not sequence");

		RSASSAPSSParams p = new RSASSAPSSParams((Sequence)pssObj);
		String hashAlgorithmOid = p.
				getHashAlgorithm().getOid();

		String hashAlgorithmName = JCEHasher.getDefaultHashAlgorithmName(hashAlgorithmOid);
		if (hashAlgorithmName.equals(hashAlgorithmOid))
			throw new PkiException("bad pss param,unknown hash algo");

		String mgf1HashAlgorithmOid = p.
				getMgf1HashAlgorithm().getOid();

		String mgf1HashAlgorithmName = JCEHasher.getDefaultHashAlgorithmName(
				mgf1HashAlgorithmOid);

		if (mgf1HashAlgorithmName.equals(mgf1HashAlgorithmOid))
			throw new PkiException("bad mgf1 param,unknown hash algo");

		int saltLength = p.getSaltLength();
		if (p.getTrailerField() != 1) {
			throw new PkiException("bad trailerField");
		}

		return new PSSParameterSpec(hashAlgorithmName,
				"MGF1",
				new MGF1ParameterSpec(mgf1HashAlgorithmName),
				saltLength,
				PSSParameterSpec.TRAILER_FIELD_BC);
	}

	/**
	 * 增加签名算法名称别名
	 * @param algorithmOid 算法OID
	 * @param alias 算法名称别名
	 */
	public void addSignatureAlgorithmAlias(String algorithmOid,
			String alias) {
		// A later call for the same OID replaces the earlier alias.
		this.map.put(algorithmOid,alias);
	}

	/**
	 * 验证器初始化
	 * @param key 待验证签名的签名者的公钥
	 * @param algo 算法类型
	 * @throws PkiException 公钥非法
	 */
	@Override
	public void init(PublicKey key,
			AlgorithmIdentifier algo)throws PkiException {

		// Clears state from any earlier init so that update and verify cannot route to a stale SM2
		// digest or Signature.
		this.sm2PublicKey = null;
		this.sm3 = null;
		this.signObj = null;

		// The key is re-encoded as SubjectPublicKeyInfo DER, the form X509EncodedKeySpec expects.
		ASN1Object o = key.toSubjectPublicKeyInfo().getASN1Object();

		X509EncodedKeySpec encodedKeySpec =
				new X509EncodedKeySpec(o.encode());

		String keyType = getKeyType(key);
		if (keyType == null)
			throw new PkiException("unknown publick key");

		String algoName = null;

		try {
			PSSParameterSpec param = null;
			algoName = getSignatureAlgorithmName(map,algo);
			if (algoName == null) {
				throw new PkiException("unknown signature algorithm " + 
						algo.getOid());
			}

			KeyFactory kf = 
					keyFactoryProvider != null ?
							KeyFactory
							.getInstance(keyType,keyFactoryProvider)
							:
							KeyFactory.getInstance(keyType);

			java.security.PublicKey jcePubKey = 
					kf.generatePublic(encodedKeySpec);

			// RSASSA-PSS
			if (algoName.equals("1.2.840.113549.1.1.10")) {
				ASN1Object pssObj = algo.getParam();

				param = toPSSParameterSpec(pssObj);
				algoName = toPSSAlgoName(pssObj);
			}

			signObj =
					signatureProvider != null ?
							Signature.getInstance(algoName,signatureProvider)
							:
							Signature.getInstance(algoName);			
					
			signObj.initVerify(jcePubKey);
			if (param != null)
				signObj.setParameter(param);

			return ;

		} catch (NoSuchAlgorithmException e) {
			// For SM3withSM2, a missing algorithm, an unusable key spec or a rejected key switches
			// to the built-in SM2 verifier; every other failure is rethrown as PkiException.
			if ("SM3withSM2".equals(algoName))
				sm2Init(key);
			else
				throw new PkiException("NoSuchAlgorithmException: " +
						e.getMessage(),e);
		} catch (NoSuchProviderException e) {
			throw new PkiException("NoSuchProviderException: " +
					e.getMessage(),e);
		} catch (InvalidKeySpecException e) {
			if ("SM3withSM2".equals(algoName))
				sm2Init(key);
			else
				throw new PkiException("InvalidKeySpecException: " +
						e.getMessage(),e);
		} catch (InvalidKeyException e) {
			if ("SM3withSM2".equals(algoName))
				sm2Init(key);
			else
				throw new PkiException("InvalidKeyException: " +
						e.getMessage(),e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new PkiException("InvalidAlgorithmParameterException: " +
					e.getMessage(),e);
		}
	}

	@Override
	public void update(byte[] b, int offset, int len)
			throws PkiException {
		// On the SM2 path data goes to the running digest, after the Z prefix added by sm2Init.
		if (sm2PublicKey != null) {
			sm3.update(b, offset, len);
			return;
		}

		if (signObj == null)
			throw new PkiException("init first");		
		
		try {
			signObj.update(b,offset,len);
		} catch (SignatureException e) {
			throw new PkiException("SignatureException: "+e.getMessage());
		}
	}
	
	@Override
	public boolean verify(PublicKey key,
			AlgorithmIdentifier algo,
			byte[] data,
			int dataOffset,
			int dataLen,
			byte[]signature)throws PkiException {	
		// One-shot form of the init, update, verify sequence; it replaces any state from an
		// earlier init.
		init(key,algo);
		update(data,dataOffset,dataLen);
		return verify(signature);		
	}
	
	@Override
	public boolean verify(byte[] signature)
			throws PkiException {
		if (sm2PublicKey != null) {
			// The digest is re-seeded with Z right after doFinal, the same start state sm2Init
			// sets, ready for a following update and verify.
			byte[] hash = sm3.doFinal();
			sm3.update(sm2PublicKey.computeZ());
			ECCSignature sig = ECCSignature.parse(signature);

			// An unparseable signature counts as a failed verification, not an error.
			if (sig == null)
				return false;

			return sm2PublicKey.SM2VerifyHash(hash, sig);
		}

		if (signObj == null)
			throw new PkiException("init first");
		
		try {
			return signObj.verify(signature);
		} catch (SignatureException e) {
			throw new PkiException("SignatureException: "+e.getMessage());
		}
	}

}
