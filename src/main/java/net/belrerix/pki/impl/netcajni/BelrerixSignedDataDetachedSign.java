/*
 * Produces a detached signed-data structure for a given signing certificate: the constructor
 * configures and starts signing, detachedSignUpdate feeds the content and detachedSignFinal
 * returns the result. A signature timestamp can be attached and its time read back. free releases
 * the SignedData and resets the global Configure state.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;

import net.belrerix.pki.Configure;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.global.ISignedDataDetachedSign;

public class BelrerixSignedDataDetachedSign implements Freeable, ISignedDataDetachedSign {

	private SignedData signedData;
	
	public BelrerixSignedDataDetachedSign(BelrerixX509Certificate signCert) throws PkiException {
		signedData = new SignedData(true);
		try {
			signedData.setSignCertificate(signCert.getCertificateObject());
			signedData.setDetached(true);
			signedData.applySignConfig();
			// signInit is already called here, so callers go straight to detachedSignUpdate; a
			// PkiException during setup frees the SignedData before it is rethrown.
			signedData.signInit();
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
	public byte[] detachedSignFinal() throws PkiException {
		return signedData.signFinal();
	}

	@Override
	public void detachedSignUpdate(byte[] input, int offset, int len) {
		signedData.signUpdate(input, offset, len);
	}

	@Override
	public void free() {
		signedData.free();
		try {
			// Any exception from the global reset is ignored, so free does not fail at this step.
			Configure.reset();
		} catch (Exception e) {}
	}
	
	@Override
	public Date getSignatureTimeStampTime() throws PkiException {
		// Only the timestamp at index 0 is checked; null is returned when there is none.
		if (!signedData.hasTimeStamp(0)) {
			return null;
		}
		return signedData.getTimeStampTime(0);
	}

	public SignedData getSignedDataObject() {
		return signedData;
	}
}
