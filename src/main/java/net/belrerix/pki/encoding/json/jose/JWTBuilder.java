/*
 * Builds a JWT by signing or MACing (JWS) or by encrypting (JWE) a payload that is either a
 * JWTClaimsSet or an already built nested JWT. The constructor fixes the mode and creates only the
 * matching helper pair: JWSBuilder with JWSSigner, or JWEBuilder with JWERecipienter. Setters pass
 * configuration on to one of these helpers and return this, so calls can be chained. sign() (also
 * reached through mac()) or encrypt() then adds the nested "cty" header when needed, attaches the
 * signer or recipient, gathers the payload bytes and wraps the result in a JWT.
 */
package net.belrerix.pki.encoding.json.jose;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;

public class JWTBuilder {
	private JWTClaimsSet claimsSet;

	private JWT innerJWT;

	/**
	 * Set to true by setNestedJWTObject and never reset; while true, the nested JWT is the payload
	 * and claimsSet is ignored.
	 */
	private boolean isInnerJWT = false;

	/**
	 * Only the helper pair matching type is created by the constructor; the pair for the other
	 * mode stays null.
	 */
	private JWEBuilder innerJWE = null;
	private JWERecipienter innerJWERecipienter;

	private JWSBuilder innerJWS = null;
	private JWSSigner innerJWSigner;

	// 2：JWE，1：JWS
	private int type = 0;

	/**
	 * 构造一个JWT对象
	 * 
	 * @param type
	 *            2：表示使用JWT加密，
	 *            1：表示使用JWT数字签名，
	 * @throws PkiException
	 */
	public JWTBuilder(int type) throws PkiException {
		// The type is checked before any helper is created, so an unsupported type fails without
		// building anything.
		if ((type != JWT.TYPE_JWE) && (type != JWT.TYPE_JWS)) {
			throw new PkiException("no support JWT type " + type);
		}

		if (type == JWT.TYPE_JWE) {
			innerJWE = new JWEBuilder(1);
			innerJWERecipienter = new JWERecipienter();
		}

		if (type == JWT.TYPE_JWS) {
			innerJWS = new JWSBuilder(1);
			innerJWSigner = new JWSSigner();
		}

		this.type = type;
	}

	public static JWTBuilder getInstance(int type) throws PkiException {
		return new JWTBuilder(type);
	}

	/**
	 * Returns the nested JWT's compact string as UTF-8 bytes, or otherwise the claims set's
	 * encoding. It throws if neither a nested JWT nor a claims set was given. The encoding failure
	 * branch returns null, which sign() checks.
	 */
	private byte[] getJWTData() throws PkiException {
		byte[] jwtData;

		if (isInnerJWT) {
			String innerJWTStr = innerJWT.encode();
			try {
				jwtData = innerJWTStr.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				jwtData = null;
			}
		} else {
			if (claimsSet == null) {
				throw new PkiException("no set claimsSet");
			}
			jwtData = claimsSet.encode();
		}

		return jwtData;
	}

	/**
	 * 如果是嵌套类型的，需要自动添加 "cty": "JWT" 头，因为innerJWE、innerJWS在计算时不知道是嵌套模式，所以应该在此添加进去
	 * 
	 * @throws PkiException
	 */
	private void updateNestedHeaderIfNeed() throws PkiException {
		// Runs at the start of sign() and encrypt(), before the signer or recipient is attached.
		// For JWS the header goes on the signer; for JWE it goes on the builder itself.
		if (isInnerJWT) {
			if (type == JWT.TYPE_JWS) {
				innerJWSigner.addProtectedHeader("cty", "JWT");
			} else if (type == JWT.TYPE_JWE) {
				innerJWE.addProtectedHeader("cty", "JWT");
			}
		}
	}

	public JWTBuilder addCertChain(ArrayList<X509Certificate> certChain) {
		// The constructor only allows the two types, so the else branch always means JWE.
		if (this.type == JWT.TYPE_JWS) {
			innerJWSigner.addCertChain(certChain);
		} else {
			innerJWERecipienter.addCertChain(certChain);
		}

		return this;
	}

	public JWTBuilder addProtectedHeader(String keyName, String val) throws PkiException {
		if (this.type == JWT.TYPE_JWS) {
			innerJWSigner.addProtectedHeader(keyName, val);
		} else {
			innerJWE.addProtectedHeader(keyName, val);
		}

		return this;
	}

	public JWTBuilder addProtectedHeader(String keyName, JSON val) throws PkiException {
		if (this.type == JWT.TYPE_JWS) {
			innerJWSigner.addProtectedHeader(keyName, val);
		} else {
			innerJWE.addProtectedHeader(keyName, val);
		}

		return this;
	}

	/**
	 * Steps run in this order: nested header, then recipient, then payload, then encryption. The
	 * header must be in place before innerJWE.encrypt builds the protected header.
	 */
	public JWT encrypt() throws PkiException {
		if (this.type != JWT.TYPE_JWE) {
			throw new PkiException("Not JWE type");
		}

		updateNestedHeaderIfNeed();
		innerJWE.addRecipienter(innerJWERecipienter);

		byte[] jwtData;
		// Repeats the nested branch of getJWTData, but an encoding failure throws here instead of
		// returning null.
		if (isInnerJWT) {
			String innerJWTStr = innerJWT.encode();
			try {
				jwtData = innerJWTStr.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("get innerJWT fail");
			}
		} else {
			jwtData = getJWTData();
			if (jwtData == null) {
				throw new PkiException("getJWTData fail");
			}
		}

		JWE jwe = innerJWE.encrypt(jwtData);

		JWT jwt;
		// A nested result keeps a reference to the inner JWT; a plain result keeps the raw claims
		// bytes next to the JWE.
		if (isInnerJWT) {
			jwt = new JWT(jwe, innerJWT);
		} else {
			jwt = new JWT(jwtData, jwe);
		}

		return jwt;
	}

	// 对称密钥的mac
	public JWT mac() throws PkiException {
		return sign();
	}

	public JWTBuilder setClaimsSet(JWTClaimsSet claimSet) {
		this.claimsSet = claimSet;
		return this;
	}

	public JWTBuilder setContentEncAlgo(String algo) throws PkiException {
		if (this.type != JWT.TYPE_JWE) {
			throw new PkiException("Not JWE type");
		}

		innerJWE.setContentEncAlgo(algo);

		return this;
	}

	public JWTBuilder setECDHParams(byte[] apu, byte[] apv) throws PkiException {
		if (this.type != JWT.TYPE_JWE) {
			throw new PkiException("Not JWE type");
		}

		innerJWERecipienter.setECDHParams(apu, apv);

		return this;
	}

	public JWTBuilder setEncryptCert(int index, String keyIDFromCert, X509Certificate encryptCert)
			throws PkiException {
		if (this.type != JWT.TYPE_JWE) {
			throw new PkiException("Not JWE type");
		}

		innerJWERecipienter.setCert(index, keyIDFromCert, encryptCert);

		return this;
	}

	public JWTBuilder setHashImplement(IHash hashImp) {
		if (this.type == JWT.TYPE_JWS) {
			innerJWS.setHashImplement(hashImp);
		} else {
			innerJWE.setHashImplement(hashImp);
		}

		return this;
	}

	public JWTBuilder setKDFImplement(IJWEKDF kdfImp) throws PkiException {
		if (this.type != JWT.TYPE_JWE) {
			throw new PkiException("Not JWE type");
		}

		innerJWE.setKDFImplement(kdfImp);

		return this;
	}

	/**
	 * In JWS mode the key becomes the signer's MAC key; in JWE mode it becomes the recipient's
	 * key.
	 */
	public JWTBuilder setKey(byte[] key, String alg) throws PkiException {
		if (this.type == JWT.TYPE_JWS) {
			innerJWSigner.setMacKey(key, alg);
		} else {
			innerJWERecipienter.setKey(key, alg);
		}

		return this;
	}

	public JWTBuilder setKeyAgreementImplement(IJWEKeyAgreement keyAgreementImp) throws PkiException {
		if (this.type != JWT.TYPE_JWE) {
			throw new PkiException("Not JWE type");
		}

		innerJWE.setKeyAgreementImplement(keyAgreementImp);

		return this;
	}

	public JWTBuilder setKeyWrapImplement(IJWEKeyWrap keyWrapImp) throws PkiException {
		if (this.type != JWT.TYPE_JWE) {
			throw new PkiException("No JWE type");
		}

		innerJWE.setKeyWrapImplement(keyWrapImp);

		return this;
	}

	public JWTBuilder setMacImplement(IMac macImp) throws PkiException {
		if (this.type != JWT.TYPE_JWS) {
			throw new PkiException("Not JWS type");
		}

		innerJWSigner.setMacImplement(macImp);

		return this;
	}

	/**
	 * 设置内嵌的JWT，如果设置内嵌的JWT，那么此JWT将会作为类容初始载荷
	 * 
	 * @throws PkiException
	 */
	public JWTBuilder setNestedJWTObject(JWT innerJWT) throws PkiException {
		// Rejecting null keeps isInnerJWT from being true while innerJWT is missing, which
		// getJWTData depends on.
		if (innerJWT == null) {
			throw new PkiException("set JWT is null ");
		}

		this.innerJWT = innerJWT;
		isInnerJWT = true;

		return this;
	}

	public JWTBuilder setPBKDF2Params(byte[] salt, int icount) throws PkiException {
		if (this.type != JWT.TYPE_JWE) {
			throw new PkiException("Not JWE type");
		}

		innerJWERecipienter.setPBKDF2Params(salt, icount);

		return this;
	}

	public JWTBuilder setPublicKeyEncrypter(IJWEPublicKeyEncrypter pubKeyEncrypterImp) throws PkiException {
		if (this.type != JWT.TYPE_JWE) {
			throw new PkiException("Not JWE type");
		}

		innerJWE.setPublicKeyEncrypter(pubKeyEncrypterImp);

		return this;
	}

	public JWTBuilder setSecureRandomGenerator(IRandomGenerator randomGeneratorImp) throws PkiException {
		if (this.type != JWT.TYPE_JWE) {
			throw new PkiException("Not JWE type");
		}

		innerJWE.setSecureRandomGenerator(randomGeneratorImp);

		return this;
	}

	public JWTBuilder setSignCert(int index, String keyIDFromCert, X509Certificate signCert, IJWSSign signImp)
			throws PkiException {
		if (this.type != JWT.TYPE_JWS) {
			throw new PkiException("No JWS type");
		}

		innerJWSigner.setSignCert(index, keyIDFromCert, signCert, signImp);

		return this;
	}

	public JWTBuilder setSymEncrypter(IJWECipher symEncrypterImp) throws PkiException {
		if (this.type != JWT.TYPE_JWE) {
			throw new PkiException("No JWE type");
		}

		innerJWE.setSymEncrypter(symEncrypterImp);

		return this;
	}

	/**
	 * Like encrypt(), the header is updated first, then the signer is attached, then the payload
	 * is set before innerJWS.sign() runs.
	 */
	public JWT sign() throws PkiException {
		if (this.type != JWT.TYPE_JWS) {
			throw new PkiException("No JWS type");
		}

		updateNestedHeaderIfNeed();
		innerJWS.addSigner(innerJWSigner);

		byte[] jwtData;
		jwtData = getJWTData();
		if (jwtData == null) {
			throw new PkiException("getJWTData fail");
		}

		innerJWS.setPayload(jwtData);

		JWS jws = innerJWS.sign();
		JWT jwt = null;
		if (isInnerJWT) {
			jwt = new JWT(jws, innerJWT);
		} else {
			jwt = new JWT(jwtData, jws);
		}

		return jwt;
	}
}
