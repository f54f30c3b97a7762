/*
 * Computes an HMAC over all of data with the given key for HS256, HS384, HS512 and HSM3. Any other
 * name throws before a Mac is created, and the Mac is freed even when hashing fails.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Mac;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.jose.IMac;

public class BelrerixMac implements IMac {

	@Override
	public byte[] mac(String algo, byte[] data, byte[] key) throws PkiException {
	
		int mac_algo;
		if(algo.equals("HS256"))
			mac_algo = Mac.HMAC_SHA256;
		else if(algo.equals("HS384"))
			mac_algo = Mac.HMAC_SHA384;
		else if(algo.equals("HS512"))
			mac_algo = Mac.HMAC_SHA512;
		else if(algo.equals("HSM3"))
			mac_algo = Mac.HMAC_SM3;
		else
			throw new PkiException("algo unsupport！");

		Mac mac = new Mac(mac_algo, key);

		try{
			mac.update(data, 0, data.length);
			return mac.doFinal();
		}finally{
			mac.free();
		}
	}
}
