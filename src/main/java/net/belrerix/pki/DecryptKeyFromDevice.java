/*
 * Supplies envelope-decryption keys from a single device, holding the device locked for the whole
 * search. The search tries each indexed key pair and each of its certificates, then the device's
 * otherCerts with the key pair the device returns for each. The first pair whose certificate
 * matches the requested identifier does the decryption or key agreement. A copy of the matching
 * certificate is kept in decryptCert, so getDecryptCertificate returns null until a decrypt has
 * succeeded.
 */
package net.belrerix.pki;

import java.util.Iterator;

class DecryptKeyFromDevice implements Freeable,DecryptKeyProvider{

	/**
	 * Private duplicate made in the constructor; free releases it.
	 */
	private Device device=null;
	/**
	 * Certificate of the most recent successful match, owned here and replaced on each success.
	 */
	private Certificate decryptCert=null;
	DecryptKeyFromDevice(Device device)throws PkiException{
		// Duplicating keeps this provider usable after the caller frees its own Device.
		this.device=device.dup();
	}
	
	/**
	 * A PkiException from the search is treated as no usable key and returns null, while any other
	 * exception comes back as a PkiException, so callers can tell not found from failure.
	 */
	public byte[] decrypt(int type,byte certID[],int algorithm,Object algorithmParameter,byte encryptedKey[])throws PkiException{
		device.lock();
		try{
			try {
				return decrypt(device,type, certID, algorithm, algorithmParameter, encryptedKey);
			} catch (PkiException e) {
				return null;
			} catch (Exception e) {
				throw new PkiException(e.getMessage());
			}
		}finally{
			// Unlocking sits in finally so the lock is released on every return or throw, and an
			// unlock error is ignored so it cannot replace the result.
			try{
				if(false)
					throw (PkiException)null; // unlockDevice throws it from native code
				device.unlock();
			}catch(PkiException e){}
		}
	}
	
	/**
	 * Stops at the first non-null result; reaching otherCerts means no indexed key pair matched.
	 */
	private byte[] decrypt(Device device,int matchType,byte matchValue[],int algorithm,Object algorithmParameter,byte encryptedKey[])throws Exception{
		int keyPairCount;
		Iterator<Certificate> it;
		
		try{
			keyPairCount=device.getKeyPairCount();
			for(int nKeyPair=0;nKeyPair<keyPairCount;nKeyPair++){
				KeyPair keyPair=device.getKeyPair(nKeyPair);
				if(keyPair==null)
					continue;
				try{
					byte result[]=decrypt(device,keyPair,matchType,matchValue,algorithm,algorithmParameter,encryptedKey);
					if(result!=null){
						return result;
					}
				}finally{
					// Each key pair is freed after its attempt, which is safe because the result
					// is a plain byte array.
					if(keyPair!=null)
						keyPair.free();
				}
			}
			it=device.otherCerts.iterator();
		}catch(PkiException e){
			return null;
		}
		
		

		// Only the looked-up key pair is freed in this loop, not the certificate taken from
		// otherCerts.
		while(it.hasNext()){
			Certificate cert;
			try{
				cert=it.next();
				KeyPair keyPair=device.getKeyPair(cert);
				if(keyPair==null)
					continue;
				try{
					byte result[]=decrypt(device,keyPair,cert,matchType, matchValue, algorithm, algorithmParameter, encryptedKey);
					if(result!=null){
						try{
							// The copy is made before the old certificate is freed, so if dup
							// fails the previous decryptCert stays valid.
							Certificate matchedCert=cert.dup();
							if(decryptCert!=null)
								decryptCert.free();
							decryptCert=matchedCert;
						}catch(PkiException e){
							throw new Exception(e.getMessage());
						}
						return result;
					}
				}finally{
					if(keyPair!=null)
						keyPair.free();
				}
			}catch(PkiException e){return null;}
		}
		return null;
	}
	
	/**
	 * Each certificate is freed in finally after its attempt, so a match must be duplicated into
	 * decryptCert before that happens.
	 */
	private byte[] decrypt(Device device,KeyPair keyPair,int matchType,byte matchValue[],int algorithm,Object algorithmParameter,byte encryptedKey[])throws Exception{
		int certCount;
		try{
			certCount=keyPair.getCertificateCount();
			for(int nCert=0;nCert<certCount;nCert++){
				Certificate cert=null;
				try{
					if(false)
						throw (PkiException)null; // getCertificate throws it from native code
					cert=keyPair.getCertificate(nCert);
				}catch(PkiException e){
					// A failure reading one certificate gives up on this key pair only; the caller
					// moves on to the next pair.
					return null;
				}
				if(cert==null)
					continue;
				try{
					byte result[]=decrypt(device,keyPair,cert,matchType,matchValue,algorithm,algorithmParameter,encryptedKey);
					if(result!=null){
						try{
							Certificate matchedCert=cert.dup();
							if(decryptCert!=null)
								decryptCert.free();
							decryptCert=matchedCert;
						}catch(PkiException e){
							throw new Exception(e.getMessage());
						}
						return result;
					}
				}finally{
					if(cert!=null)
						cert.free();
				}
				
			}
		}catch(PkiException e){
			return null;
		}
		
		return null;
	}
	
	/**
	 * A non-matching certificate returns null so the search goes on, but any failure after a match
	 * throws a plain Exception, which the public decrypt turns into a PkiException instead of
	 * null.
	 */
	private byte[] decrypt(Device device,KeyPair keyPair,Certificate cert,int matchType,byte matchValue[],int algorithm,Object algorithmParameter,byte encryptedKey[])throws Exception{
		if(!cert.match(matchType,matchValue)){
			return null;
		}
		try{
			// The user password is checked before every use of a matched key.
			device.forceVerifyUserPwd("数字信封解密");
			if(algorithm==KeyPair.SM2_ENC){
				// SM2 ciphertext arrives DER-encoded and is converted first, PKCS#1 v1.5 input is
				// passed as is, and OAEP needs OaepParams as algorithmParameter.
				return keyPair.decrypt(algorithm, Util.sm2CipherFromDer(encryptedKey));
			}else if(algorithm==KeyPair.RSA_PKCS1_V1_5_ENC){
				return keyPair.decrypt(algorithm, encryptedKey);
			}else if(algorithm==KeyPair.RSA_OAEP_ENC){
				return keyPair.rsaOaepDecrypt((OaepParams)algorithmParameter, encryptedKey);
			}else if(algorithm==KeyPair.KEYAGREEMENT_ALGORITHM_ECDH||algorithm==KeyPair.KEYAGREEMENT_ALGORITHM_ECC_CDH){
				// For key agreement, algorithmParameter holds the peer's raw public key bytes,
				// which are wrapped on this pair's curve so the device can import them, and the
				// result is the agreed secret.
				byte pubKeyDer[]=(byte[])algorithmParameter;
				byte pubKeyInfoDer[];
				PublicKey publicKey;
				int ecc_curve=keyPair.getECCCurve();
				pubKeyInfoDer=Util.newSubjectPublicKeyInfoEncode(ecc_curve,pubKeyDer);
				publicKey=device.importSubjectPublicKeyInfo(pubKeyInfoDer);
				if(publicKey==null)
					throw new Exception("keyagreement fail,import public key fail");
				try{
					if(algorithm==KeyPair.KEYAGREEMENT_ALGORITHM_ECDH){
						return keyPair.ecDH(publicKey);
					}else{
						return keyPair.ecCDH(publicKey);
					}
				}finally{
					// The imported peer key is freed whether agreement succeeds or throws.
					publicKey.free();
				}
			}
			throw new Exception("unknown public key encrypt algo "+algorithm);
		}catch(PkiException e){
			throw new Exception(e.getMessage());
		}
	}
	
	public void free(){
		device.free();
		if(decryptCert!=null){
			decryptCert.free();
		}
	}

	/**
	 * Callers get their own copy to free; decryptCert itself stays owned here.
	 */
	public Certificate getDecryptCertificate()throws PkiException{
		if(decryptCert==null)
			return null;
		return decryptCert.dup();
	}
}
