package net.belrerix.pki;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

class SignHashObjectImpl implements SignHash {

	private KeyStoreDevice device = null;

	SignHashObjectImpl(KeyStoreDevice device) {
		this.device = device;
	}

	/**
	 * Maps algorithm ids to JCA names with no digest step, so data must already be the hash to
	 * sign. Unknown ids give null, which sign reports as unsupported.
	 */
	private String getSignAlgorithm(int algorithm) {
		switch (algorithm) {
			case 1:
			case 7:
			case 2:
			case 8:
			case 3:
			case 9:
			case 4:
			case 10:
			case 5:
			case 11:
			case 6:
			case 12:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 32:
			case 31:
			case 24:
				return "NONEwithRSA";
			case 13:
			case 14:
			case 15:
				return "NONEwithDSA";
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 40:
			case 41:
			case 42:
			case 43:
				return "NONEwithECDSA";
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 25:
			case 33:
				return "NONEwithSM2";
		}
		return null;
	}

	public byte[] sign(Certificate cert, int signAlgorithm, Object param,
			byte[] data) throws PkiException {
		// Validity is checked before key lookup, so an out-of-validity certificate fails even when
		// its key exists.
		if (!cert.isInValidity()) {
			throw new PkiException("cert not in validity");
		}
		PrivateKey privateKey = device.getPrivateKey(cert);
		if (privateKey == null) {
			throw new NonExistentException("no match keypair");
		}
		String alg = getSignAlgorithm(signAlgorithm);
		if (alg == null) {
			throw new PkiException("unsupport sign algorithm "+signAlgorithm);
		}
		try {
			java.security.Signature s = java.security.Signature.getInstance(alg);
			s.initSign(privateKey);
			s.update(data);
			return s.sign();
		} catch (NoSuchAlgorithmException ex) {
			throw new PkiException(ex);
		} catch (InvalidKeyException ex) {
			throw new PkiException(ex);
		} catch (SignatureException ex) {
			throw new PkiException(ex);
		}
	}

}
