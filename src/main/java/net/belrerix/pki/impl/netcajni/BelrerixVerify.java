/*
 * Adapts a native Signature to IVerify: verifyUpdate feeds the signed data and verifyFinal checks
 * the given signature, returning the boolean from verify. Instances are built only within this
 * package, and free releases the wrapped Signature.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;
import net.belrerix.pki.global.IVerify;

public class BelrerixVerify implements Freeable, IVerify {

	private Signature sign;

	BelrerixVerify(Signature sign) {
		this.sign = sign;
	}

	@Override
	public void free() {
		sign.free();
	}

	public Signature getSignatureObject() {
		return sign;
	}

	@Override
	public boolean verifyFinal(byte[] signature) throws PkiException {
		return sign.verify(signature);
	}

	@Override
	public void verifyUpdate(byte[] input, int offset, int len)
			throws PkiException {
		sign.update(input, offset, len);
	}

}
