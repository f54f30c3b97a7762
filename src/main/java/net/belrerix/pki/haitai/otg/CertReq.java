/*
 * Implements CertStoreManager with nothing behind it. Every install and delete method returns
 * without acting, generateKeyPair and getCertReqSignHashObject return null, and
 * generatePKCS10CertReq returns a zero-length array.
 */
package net.belrerix.pki.haitai.otg;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.CertStoreManager;
import net.belrerix.pki.CertReqSignHash;

public class CertReq implements CertStoreManager {

	@Override
	public void installEncCert(byte[] encCert, int keyAlgo, byte[] encKey) {
		
	}
	
	@Override
	public void installCert(Certificate cert) {
		
	}
	@Override
	public void installCert(Certificate signCert, Certificate EncCert,
			int privateKeyAlgo, byte[] encKey) {
		
	}


	@Override
	public void deleteKeyPair(String keyName) {
		
	}

	@Override
	public String generateKeyPair(int algo) {
		return null;
	}

	@Override
	public CertReqSignHash getCertReqSignHashObject(String keyName) {
		return null;
	}

	@Override
	public byte[] generatePKCS10CertReq(String requestSubject,
			String keyPairName, int flags, Object algoParam) {
		// An empty array rather than null, so a caller that checks only for null sees a result of
		// length 0.
		return new byte[0];
	}

	@Override
	public void deleteCert(Certificate cert) {
		
	}



}
