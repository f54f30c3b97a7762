/*
 * Signs prepared data with the private key that a KeyStoreDevice holds for a certificate. sign
 * rejects certificates outside their validity period and then looks up the key. It maps the
 * numeric id to a raw NONEwith JCA signature, so no further hashing happens. For ids with a digest
 * OID, it wraps the data in a DigestInfo before signing, and every checked failure becomes a
 * PkiException.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

class SignHashObjectImpl implements SignHash {

	private KeyStoreDevice device = null;

	SignHashObjectImpl(KeyStoreDevice device) {
		this.device = device;
	}

	/**
	 * Groups the numeric ids by key type. An id not listed returns null, and sign rejects it only
	 * after the key lookup.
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

	/**
	 * The digest OID of the RSA ids that carry a hash identifier: their signature covers the
	 * DigestInfo of the hash, as the native side and the token backends build it. Others give null.
	 */
	private String getDigestOid(int algorithm) {
		switch (algorithm) {
			case 1: return "1.2.840.113549.2.5";
			case 2: return "1.3.14.3.2.26";
			case 3: return "2.16.840.1.101.3.4.2.4";
			case 4: return "2.16.840.1.101.3.4.2.1";
			case 5: return "2.16.840.1.101.3.4.2.2";
			case 6: return "2.16.840.1.101.3.4.2.3";
			case 31: return "1.2.156.10197.1.401";
			case 34: return "2.16.840.1.101.3.4.2.5";
			case 35: return "2.16.840.1.101.3.4.2.6";
			case 36: return "2.16.840.1.101.3.4.2.7";
			case 37: return "2.16.840.1.101.3.4.2.8";
			case 38: return "2.16.840.1.101.3.4.2.9";
			case 39: return "2.16.840.1.101.3.4.2.10";
		}
		return null;
	}

	public byte[] sign(Certificate cert, int signAlgorithm, Object param,
			byte[] data) throws PkiException {
		// Validity is checked before any key access, so a certificate outside its validity period
		// fails even when its key is present.
		if (!cert.isInValidity()) {
			throw new PkiException("cert not in validity");
		}
		// The key lookup comes before the algorithm check, so an unknown id whose key is also
		// missing fails as NonExistentException.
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
			// Example: id 4 maps to NONEwithRSA with OID 2.16.840.1.101.3.4.2.1, so the signed
			// input is the DER DigestInfo holding that OID, a NULL parameter and data as the
			// digest. Id 16 gives NONEwithECDSA and no OID, so data is signed as given.
			String digestOid = getDigestOid(signAlgorithm);
			s.update(digestOid == null ? data : new DigestInfo(new AlgorithmIdentifier(
					new ASN1ObjectIdentifier(digestOid), DERNull.INSTANCE), data).getEncoded());
			return s.sign();
		} catch (NoSuchAlgorithmException ex) {
			throw new PkiException(ex);
		} catch (InvalidKeyException ex) {
			throw new PkiException(ex);
		} catch (SignatureException ex) {
			throw new PkiException(ex);
		} catch (IOException ex) {
			throw new PkiException(ex);
		}
	}

}
