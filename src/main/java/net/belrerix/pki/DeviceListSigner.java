/*
 * Signs a hash with the first device, in list order, that has the key pair. A NonExistentException
 * moves on to the next device, any other exception propagates, and an empty or exhausted list
 * throws NonExistentException.
 */
package net.belrerix.pki;

import java.util.List;

class DeviceListSigner implements SignHash {
	private List<GeneralDevice> devices = null;

	DeviceListSigner(List<GeneralDevice> list) {
		devices = list;
	}

	@Override
	public byte[] sign(Certificate origCert ,
			int signAlgorithm ,
			Object params ,
			byte[] origHash ) throws PkiException {
		SignHash signHash = null;

		for (GeneralDevice device : devices) {
			signHash = null;
			try {
				signHash = device.getSignHashObject();

				return signHash.sign(origCert, signAlgorithm, params, origHash);
			}
			catch (NonExistentException exception) {
				continue;
			}
			finally {
				// Also runs after a successful return, so the signer that produced the result is
				// freed too.
				if (signHash instanceof Freeable) {
					((Freeable) signHash).free();
				}
			}
		}

		throw new NonExistentException("no such keypair");
	}

}
