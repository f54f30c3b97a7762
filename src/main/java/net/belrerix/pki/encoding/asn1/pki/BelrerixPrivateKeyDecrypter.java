/*
 * Decrypts key-transport ciphertexts with a duplicated key pair, choosing the scheme through the
 * same OID mapping the public-key encrypter uses. SM2 ciphertext arrives DER-encoded and is
 * converted back before decryption. RSA-OAEP takes its hash, MGF1 hash and label from the
 * identifier's parameters. Other schemes pass the slice straight to the key pair.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.OaepParams;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

public final class BelrerixPrivateKeyDecrypter implements Freeable, PrivateKeyDecrypter {
	private KeyPair keypair;
	
	/** 使用netca pki的密钥对构造一个PrivateKeyDecrypter */
	public BelrerixPrivateKeyDecrypter(KeyPair keypair) throws PkiException {
		// dup gives this object its own reference, so the caller may free its KeyPair; free here
		// releases only the duplicate.
		this.keypair=keypair.dup();
		if(this.keypair==null) {
			throw new PkiException("keypair dup fail");
		}
	}
    /**
	 * buf=密文<br>
	 * algorithm=密钥加密算法<br>
	 */
	public byte[] decrypt(AlgorithmIdentifier algorithm, byte[] buf, int offset, int length)
			throws PkiException {
		String alg=algorithm.getOid();
		int belrerixAlg = BelrerixPublicKeyEncrypter.getBelrerixPublicKeyAlgorithm(alg);
		if(belrerixAlg<0) {
			throw new PkiException("unknown public key encrypt algorithm " + alg);
		}
		if(belrerixAlg==KeyPair.SM2_ENC) {
			// The DER conversion takes a whole array, so a slice is copied first. For example,
			// offset 4 and length 100 copies buf[4..103] into a 100-byte array.
			if(offset!=0||length!=buf.length) {
				byte temp[]=new byte[length];
				System.arraycopy(buf, offset, temp, 0, length);
				buf=Util.sm2CipherFromDer(temp);
			}else {
				buf=Util.sm2CipherFromDer(buf);
			}
			return this.keypair.decrypt(belrerixAlg, buf);
		}else if(belrerixAlg==KeyPair.RSA_OAEP_ENC) {
			OaepParams p=BelrerixPublicKeyEncrypter.toRSAOAEPParam(algorithm);
			return this.keypair.rsaOaepDecrypt(p, buf, offset, length);
		}else {
			return this.keypair.decrypt(belrerixAlg, buf, offset, length);
		}
	}
	
	public void free() {
		keypair.free();
	}
}
