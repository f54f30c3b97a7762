/*
 * Produces a non-detached signed-data structure for a given signing certificate. Callers either
 * call sign once on the whole content, or call signInit, signUpdate for each piece and then
 * signFinal; unlike the detached signer, signInit is not called at construction. free releases the
 * SignedData and resets the global Configure state, ignoring any failure of the reset.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;

import net.belrerix.pki.Configure;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.global.ISignedDataMultiStepSign;
import net.belrerix.pki.global.ISignedDataSign;

public class BelrerixSignedDataSign implements Freeable, ISignedDataMultiStepSign,
		ISignedDataSign {

	private SignedData signedData;
	
	public BelrerixSignedDataSign(BelrerixX509Certificate signCert) throws PkiException {
		signedData = new SignedData(true);
		try {
			signedData.setSignCertificate(signCert.getCertificateObject());
			// setDetached(false) keeps the content inside the result; a setup failure frees the
			// SignedData before the exception is rethrown.
			signedData.setDetached(false);
			signedData.applySignConfig();
		} catch (PkiException e) {
			signedData.free();
			throw e;
		}
	}
	
	@Override
	public byte[] attachSignatureTimeStamp() {
		return signedData.attachSignatureTimeStamp();
	}

	@Override
	public void free() {
		signedData.free();
		try {
			Configure.reset();
		} catch (Exception e) {}
	}

	@Override
	public Date getSignatureTimeStampTime() throws PkiException {
		if (!signedData.hasTimeStamp(0)) {
			return null;
		}
		return signedData.getTimeStampTime(0);
	}
	
	public SignedData getSignedDataObject() {
		return signedData;
	}
	
	@Override
	public byte[] sign(byte[] input, int offset, int len) throws PkiException {
		// The one-shot path sets keepTbs to true and signInit sets it to false, so each path sets
		// the flag itself before signing starts.
		signedData.keepTbs(true);
		return signedData.sign(input, offset, len);
	}

	@Override
	public byte[] signFinal() throws PkiException {
		return signedData.signFinal();
	}

	@Override
	public byte[] signInit() {
		signedData.keepTbs(false);
		return signedData.signInit();
	}

	@Override
	public byte[] signUpdate(byte[] input, int offset, int len) {
		return signedData.signUpdate(input, offset, len);
	}
}
