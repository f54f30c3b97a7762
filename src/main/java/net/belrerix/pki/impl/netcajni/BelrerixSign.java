/*
 * Adapts a native Signature to ISign: signUpdate feeds data and signFinal returns the result of
 * sign(). The constructor is package-private, so instances are created within this package, and
 * free releases the wrapped Signature.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;
import net.belrerix.pki.global.ISign;

public class BelrerixSign implements Freeable, ISign {

	private Signature sign;

	BelrerixSign(Signature sign) {
		this.sign = sign;
	}

	@Override
	public void free() {
		sign.free();
	}

	@Override
	public byte[] signFinal() throws PkiException {
		return sign.sign();
	}

	public Signature getSignatureObject() {
		return sign;
	}

	@Override
	public void signUpdate(byte[] input, int offset, int len)
			throws PkiException {
		sign.update(input, offset, len);
	}
}
