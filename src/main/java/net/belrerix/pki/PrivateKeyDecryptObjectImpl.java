/*
 * Decrypts with a held JCA private key. The algorithm id is mapped to a Cipher transformation, a
 * new Cipher is initialised on each call, and every checked JCE exception is rethrown as
 * PkiException.
 */
package net.belrerix.pki;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class PrivateKeyDecryptObjectImpl implements PrivateKeyDecryptObject {

	private PrivateKey privateKey = null;

	PrivateKeyDecryptObjectImpl(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	private String getCipherTransformation(int algorithm) {
		if (algorithm == KeyPair.RSA_PKCS1_V1_5_ENC) {
			return "RSA/ECB/PKCS1PADDING";
		} else if (algorithm == KeyPair.RSA_RAW_ENC) {
			return "RSA/ECB/NOPADDING";
		} else if (algorithm == KeyPair.SM2_ENC) {
			return "SM2";
		}
		// Any other id yields null, which decrypt turns into a PkiException naming the id.
		return null;
	}

	public byte[] decrypt(int algorithm, Object param, byte[] data, int offset,
			int length) throws PkiException {
		String algName = getCipherTransformation(algorithm);
		if (algName == null) {
			throw new PkiException("unsupport decrypt algorithm "+algorithm);
		}
		try {
			// The SM2 name resolves only if an installed provider registers it; otherwise
			// getInstance throws and the exception is wrapped.
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(algName);
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey);

			if (algorithm == KeyPair.SM2_ENC) {
				// For SM2, only the slice from offset to offset+length is copied, because
				// sm2CipherToDer takes a whole array, and the converted bytes are then decrypted.
				byte[] tmp2 = new byte[length];
				System.arraycopy(data, offset, tmp2, 0, length);
				tmp2 = Util.sm2CipherToDer(tmp2);
				return cipher.doFinal(tmp2);
			} else {
				return cipher.doFinal(data, offset, length);
			}
		} catch (NoSuchAlgorithmException ex) {
			throw new PkiException(ex);
		} catch (NoSuchPaddingException ex) {
			throw new PkiException(ex);
		} catch (InvalidKeyException ex) {
			throw new PkiException(ex);
		} catch (IllegalBlockSizeException ex) {
			throw new PkiException(ex);
		} catch (BadPaddingException ex) {
			throw new PkiException(ex);
		}
	}

}
