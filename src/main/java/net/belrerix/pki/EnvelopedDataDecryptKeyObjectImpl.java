/*
 * Implements DecryptKeyProvider over a KeyStoreDevice whose name, certificate-chain and
 * private-key lists share one index. decrypt finds the entry whose leaf certificate matches the
 * identifier, remembers its name and decrypts with that entry's key. getDecryptCertificate relies
 * on the remembered name, so it returns null until a decrypt call has found a match.
 */
package net.belrerix.pki;

import java.security.PrivateKey;

class EnvelopedDataDecryptKeyObjectImpl implements DecryptKeyProvider {

	private KeyStoreDevice device = null;
	private String currentName = null;

	EnvelopedDataDecryptKeyObjectImpl(KeyStoreDevice device) {
		this.device = device;
	}

	public byte[] decrypt(int idType, byte[] id, int algorithm, Object param,
			byte[] data) throws PkiException {
		int i;
		// The first match wins. A chain that fails to parse is skipped, and finally frees each
		// parsed certificate even after break.
		for (i = 0; i < device.certs.size(); i++) {
			byte[][] chain = device.certs.get(i);
			if (chain.length > 0) {
				Certificate cert = null;
				try {
					cert = new Certificate(chain[0]);
					if (cert.match(idType, id)) {
						break;
					}
				} catch (PkiException e) {
					// ignore
				} finally {
					if (cert != null) {
						cert.free();
					}
				}
			}
		}
		if (i == device.certs.size()) {
			return null;
		}
		currentName = device.names.get(i);
		PrivateKey privateKey = device.privateKeys.get(i);
		PrivateKeyDecryptObject obj = new PrivateKeyDecryptObjectImpl(privateKey);
		// SM2 input is converted from DER here, and PrivateKeyDecryptObjectImpl applies
		// sm2CipherToDer before the Cipher runs.
		if (algorithm == KeyPair.SM2_ENC) data = Util.sm2CipherFromDer(data);
		return obj.decrypt(algorithm, param, data, 0, data.length);
	}

	public Certificate getDecryptCertificate() throws PkiException {
		if (currentName == null) {
			return null;
		}
		for (int i = 0; i < device.names.size(); i++) {
			if (currentName.equals(device.names.get(i))) {
				byte[][] chain = device.certs.get(i);
				if (chain.length == 0) {
					return null;
				}
				return new Certificate(chain[0]);
			}
		}
		return null;
	}

}
