/*
 * Adapts HaikeyOtgDevice to the SignHash interface used by Signature: sign forwards to signhash
 * and ignores signParam.
 */
package net.belrerix.pki.haitai.otg;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignHash;

public class HaikeySignHash implements SignHash {

	private HaikeyOtgDevice device;
	
	HaikeySignHash(HaikeyOtgDevice device){
		this.device=device;
	}
	@Override
	public byte[] sign(
			Certificate certificate, 
			int digest_algorithm,
			Object signParam,
			byte hash[]
			) throws PkiException {
		// Without a device, sign returns an empty array rather than throwing.
		if(null==device )
			return new byte[0];
		return device.signhash(certificate, digest_algorithm, hash);
	}

}
