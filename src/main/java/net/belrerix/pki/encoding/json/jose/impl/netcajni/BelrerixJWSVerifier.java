/*
 * Checks a JWS signature against a public key given as SubjectPublicKeyInfo. A software device is
 * fetched and the key imported on every call, and device, key and Signature are all freed before
 * returning. PS names verify with PSS parameters matching BelrerixJWSSigner. Other names take the
 * signer's getAlgo mapping, with ES and SM2 signatures first turned from fixed-width form back to
 * DER. On the non-PS path, an unsupported name or a malformed signature yields false, while
 * PS-path errors propagate.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Device;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.RsaPssParam;
import net.belrerix.pki.Signature;
import net.belrerix.pki.encoding.asn1.pki.ECDSASigValue;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWSVerify;

public class BelrerixJWSVerifier implements IJWSVerify{

	@Override
	public boolean verifySignature(SubjectPublicKeyInfo publickeyinfo, String jwsalgo, byte[] indata, byte[] signdata) throws PkiException {
		
		Signature verify = null;
		boolean ret = false;

		byte jwsSigAlgo = 0;//需要判断0为默认
		int pssHashAlgo = 0;
		int pssMgfAlgo = 0;
		int pssSaltLen = 0;
		if(jwsalgo.equals("PS256")){
			jwsSigAlgo = 1;//RSASSA-PSS
			pssHashAlgo = Hash.SHA256;
			pssMgfAlgo = 3;
			pssSaltLen = 32;
		}
		else if(jwsalgo.equals("PS384")){
			jwsSigAlgo = 1;//RSASSA-PSS
			pssHashAlgo = Hash.SHA384;
			pssMgfAlgo = 4;
			pssSaltLen = 48;
		}
		else if(jwsalgo.equals("PS512")){
			jwsSigAlgo = 1;//RSASSA-PSS
			pssHashAlgo = Hash.SHA512;
			pssMgfAlgo = 5;
			pssSaltLen = 64;
		}
		else if(	jwsalgo.equals("ES256")
				||	jwsalgo.equals("SM2_1")
				||	jwsalgo.equals("ES384")
				||	jwsalgo.equals("ES512")
				)
		{
			jwsSigAlgo = 2;//ECDSA/SM2
		}

		Device pseudoDevice = Device.getPseudoDevice();
		if(pseudoDevice == null)
		{
			throw new PkiException("get software device fail");
		}
		PublicKey publickey = null;
		// Records a successful import so the finally frees the device here only when import threw.
		// Otherwise the later finally frees it.
		boolean imported = false;
		try{
			publickey = pseudoDevice.importSubjectPublicKeyInfo(publickeyinfo.getASN1Object().encode());
			imported = true;
		}finally{
			if(!imported)
			{
				pseudoDevice.free();
			}
		}
		// The key failed to import but the device is still held, so it is freed before throwing.
		if(publickey == null){
			pseudoDevice.free();
			throw new PkiException("importSubjectPublicKeyInfo fail");
		}
		
		try{

			if(jwsSigAlgo == 1)
			{
				verify = new Signature(new RsaPssParam(pssHashAlgo, pssMgfAlgo, pssSaltLen), publickey);
				verify.update(indata);
				ret = verify.verify(signdata);
			}
			else
			{
				// A name outside PS, ES, SM2_1 and RS reaches here with flag 0, so getAlgo returns
				// -1. The thrown exception is caught, so for example "HS256" returns false instead
				// of throwing.
				try{
					int algo = BelrerixJWSSigner.getAlgo(jwsalgo);
					if(algo < 0)
					{
						throw new PkiException("unknown signature algorithm " + jwsalgo);
					}
					if (jwsSigAlgo == 2)
						signdata = ECDSASigValue.decodeNonASN1(signdata).getASN1Object().encode();
					verify = new Signature(algo, publickey);
					verify.update(indata);
					ret = verify.verify(signdata);
				}catch (PkiException ex){
					// 算法不支持或签名格式错误时视为验证失败
					ret = false;
				}
			}
			
		}finally{
			// Reached only with a non-null key. The null case already returned above.
			pseudoDevice.free();
			publickey.free();
			if(verify != null)
			{
				verify.free();
			}
		}
		
		return ret;
	}
	
}
