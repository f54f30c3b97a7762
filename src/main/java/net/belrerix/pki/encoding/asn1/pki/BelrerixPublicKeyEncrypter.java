/*
 * Encrypts data to a public key through a Device: the software pseudo-device by default, or a
 * duplicate of a given one. encrypt maps the identifier's OID to a scheme and encodes the key as
 * DER SubjectPublicKeyInfo. It then imports that key into the device for the one call and frees
 * the imported key on every path. The package-level helpers getBelrerixPublicKeyAlgorithm and
 * toRSAOAEPParam are shared with BelrerixPrivateKeyDecrypter, so both directions agree on OIDs and
 * OAEP parameters.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.OaepParams;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Sequence;

public final class BelrerixPublicKeyEncrypter implements Freeable, PublicKeyEncrypter {
	private Device device;
	
	/** 使用软件设备 */
	public BelrerixPublicKeyEncrypter() throws PkiException {
		device=Device.getPseudoDevice();
		if(device==null) {
			throw new PkiException("get software device fail");
		}
	}
	
	public BelrerixPublicKeyEncrypter(Device device) throws PkiException {
		// The duplicate lets the caller free its own Device; free here releases only this copy.
		this.device=device.dup();
		if(this.device==null) {
			throw new PkiException("device dup fail");
		}
	}
	
	/**
	 * Returns -1 for any OID not listed, and each caller treats a negative value as unknown and
	 * throws.
	 */
	static int getBelrerixPublicKeyAlgorithm(String oid) {
		if(oid.equals("1.2.840.113549.1.1.1")) {//pkcs1
			return KeyPair.RSA_PKCS1_V1_5_ENC;
		}else if(oid.equals("1.2.840.113549.1.1.7")) {//rsaoaep
			return KeyPair.RSA_OAEP_ENC;
		}else if(oid.equals("1.2.156.10197.1.301.3")) {//sm2
			return KeyPair.SM2_ENC;
		}
		return -1;
	}
	
	/**
	 * Requires the identifier to carry a SEQUENCE parameter that decodes as RSAES-OAEP params. The
	 * OAEP hash is mapped through BelrerixHasher and the MGF1 hash through BelrerixVerifier, and a
	 * negative result from either throws. The label is passed on as decoded.
	 */
	static OaepParams toRSAOAEPParam(
            AlgorithmIdentifier oaepAlg) throws PkiException {
            if(!oaepAlg.hasParam())
                throw new PkiException("oaep no param");
            ASN1Object asn=oaepAlg.getParam();
            if(asn instanceof Sequence) {
            }else {
            	throw new PkiException("bad oaep param encode,not sequence");
            }
            RSAESOAEPParams oaep=new RSAESOAEPParams((Sequence)asn);
            int hashAlgo,mgf;
            String oid;
            oid=oaep.getHashAlgorithm().getOid();
            hashAlgo=BelrerixHasher.getBelrerixHashAlgorithm(oid);
            if(hashAlgo<0)
                throw new PkiException("unknown hash algo");
            oid=oaep.getMgf1HashAlgorithm().getOid();
            mgf=BelrerixVerifier.getMGF1AlgoFromHashAlgo(oid);
            if(mgf<0)
                throw new PkiException("unknown mgf1 algo");
            byte label[]=oaep.getLabel();
            return new OaepParams(hashAlgo,mgf,label);
        }
	
	/**
	 * key=公钥<br>
	 * algorithm=非对称加密算法<br>
	 */
	public byte[] encrypt(PublicKey key,
			AlgorithmIdentifier algorithm, byte[] buf,
            int offset, int length) throws PkiException {
		String alg=algorithm.getOid();
		int belrerixAlg = getBelrerixPublicKeyAlgorithm(alg);
		if(belrerixAlg<0) {
			throw new PkiException("unknown public key encrypt algorithm " + alg);
		}
		
		net.belrerix.pki.PublicKey pub=null;
		try {
			// The public key is handed to the device as the DER encoding of its
			// SubjectPublicKeyInfo.
			byte data[]=key.toSubjectPublicKeyInfo().getASN1Object().encode();
			pub=device.importSubjectPublicKeyInfo(data);
			if(pub==null) {
				throw new PkiException("importSubjectPublicKeyInfo fail");
			}
			
			byte result[];
			if(belrerixAlg==KeyPair.RSA_OAEP_ENC) {
				OaepParams p=toRSAOAEPParam(algorithm);
				result = pub.rsaOaepEncrypt(p, buf, offset, length);
			}else {
				result = pub.encrypt(belrerixAlg, buf, offset, length);
				// The sm2 output is converted to DER, the form BelrerixPrivateKeyDecrypter converts
				// back from.
				if(belrerixAlg==KeyPair.SM2_ENC) {
					//转成DER编码
					result = Util.sm2CipherToDer(result);
				}
			}
			
			return result;
		}catch(PkiException ex) {
			throw ex;
		}finally {
			// The imported key exists only for this call and is released whether encryption
			// succeeds or throws.
			if(pub!=null) {
				pub.free();
			}
		}
	}

	@Override
	public void free() {
		device.free();
	}
}
