/*
 * Encrypts and decrypts JOSE content with CBC plus an HMAC tag. Both directions split the key into
 * halves, MAC key first and cipher key second, and pass the cipher and MAC work to the given
 * ICbcCipher and IMac. encrypt stores its tag in a field, so getTag must be read after encrypt and
 * before the next encrypt on the same instance. decrypt checks the tag before it decrypts
 * anything.
 */
package net.belrerix.pki.encoding.json.jose;

import java.security.MessageDigest;

import net.belrerix.pki.PkiException;

/**
 * AES_CBC_HMAC_SHA2 (RFC 7518 section 5.2) and SM4CBC-HSM3 on the same plan: the first half of the
 * key is the MAC key, the second half the CBC key; the tag is the first half of
 * HMAC(MAC key, AAD || IV || ciphertext || AAD bit length as 64-bit big-endian).
 */
public class CbcHmac {
	private ICbcCipher cbc;
	private IMac mac;
	private byte[] tag;

	public CbcHmac(ICbcCipher cbc, IMac mac) {
		this.cbc = cbc;
		this.mac = mac;
	}

	private static String getMacAlgo(String algo) throws PkiException {
		if (algo.equals("A128CBC-HS256")) {
			return "HS256";
		} else if (algo.equals("A192CBC-HS384")) {
			return "HS384";
		} else if (algo.equals("A256CBC-HS512")) {
			return "HS512";
		} else if (algo.equals("SM4CBC-HSM3")) {
			return "HSM3";
		}
		throw new PkiException("unsupport cbc-hmac algo " + algo);
	}

	private byte[] computeTag(String algo, byte[] macKey, byte[] iv, byte[] aad, byte[] cipher, int off, int len)
			throws PkiException {
		if (aad == null) {
			aad = new byte[0];
		}
		// The last 8 bytes hold the AAD length in bits, big-endian: a 5-byte AAD gives 40, stored
		// as 00 00 00 00 00 00 00 28.
		byte[] input = new byte[aad.length + iv.length + len + 8];
		System.arraycopy(aad, 0, input, 0, aad.length);
		System.arraycopy(iv, 0, input, aad.length, iv.length);
		System.arraycopy(cipher, off, input, aad.length + iv.length, len);
		long bits = (long) aad.length * 8;
		for (int i = 0; i < 8; i++) {
			input[input.length - 1 - i] = (byte) (bits >>> (8 * i));
		}
		byte[] full = mac.mac(getMacAlgo(algo), input, macKey);
		// The tag keeps as many bytes as the MAC key. For A128CBC-HS256, a 32-byte key gives a
		// 16-byte MAC key and a tag made of the first 16 of the 32 HMAC bytes.
		byte[] t = new byte[macKey.length];
		System.arraycopy(full, 0, t, 0, t.length);
		return t;
	}

	private static byte[] half(byte[] key, boolean first) throws PkiException {
		// An odd-length or empty key cannot be split evenly and is refused.
		if (key == null || key.length == 0 || key.length % 2 != 0) {
			throw new PkiException("bad cbc-hmac key length");
		}
		byte[] h = new byte[key.length / 2];
		System.arraycopy(key, first ? 0 : h.length, h, 0, h.length);
		return h;
	}

	public byte[] encrypt(String algo, byte[] key, byte[] iv, byte[] aad, byte[] plain, int off, int len)
			throws PkiException {
		if (!Utils.matchCEKLen(algo, key.length)) {
			throw new PkiException("bad key length");
		}
		byte[] cipher = cbc.cipher(true, algo, half(key, false), iv, plain, off, len);
		tag = computeTag(algo, half(key, true), iv, aad, cipher, 0, cipher.length);
		return cipher;
	}

	public byte[] decrypt(String algo, byte[] key, byte[] iv, byte[] aad, byte[] cipher, int off, int len, byte[] tag)
			throws PkiException {
		if (!Utils.matchCEKLen(algo, key.length)) {
			throw new PkiException("bad key length");
		}
		byte[] expected = computeTag(algo, half(key, true), iv, aad, cipher, off, len);
		// MessageDigest.isEqual compares the whole tag without stopping at the first differing
		// byte, and a missing tag fails just like a wrong one.
		if (tag == null || !MessageDigest.isEqual(expected, tag)) {
			throw new PkiException("cbc-hmac tag mismatch");
		}
		return cbc.cipher(false, algo, half(key, false), iv, cipher, off, len);
	}

	public byte[] getTag() {
		return tag;
	}
}
