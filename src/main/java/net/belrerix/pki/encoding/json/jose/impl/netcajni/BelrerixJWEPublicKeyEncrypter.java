/*
 * Encrypts JWE content keys with a recipient's public key, reached either by a JWE algorithm name
 * or by an AlgorithmIdentifier. The two OAEP names go straight to oaepParamEncrypt. RSA1_5 and
 * SM2_3 become OIDs and pass through the shared OID-to-code table in the AlgorithmIdentifier
 * overload. Every path imports the key into the software device held by this object, encrypts, and
 * frees the imported key in a finally block. SM2 output is then DER-encoded so
 * BelrerixJWEPrivateKeyDecrypter can reverse it. The device lives as long as the object and is
 * released only by free().
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.Hash;
import net.belrerix.pki.OaepParams;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.PublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWEPublicKeyEncrypter;

public class BelrerixJWEPublicKeyEncrypter implements Freeable, PublicKeyEncrypter, IJWEPublicKeyEncrypter {

	/**
	 * Software device used for every key import. It is obtained once here and freed in free().
	 */
	private Device device;
	public BelrerixJWEPublicKeyEncrypter() throws PkiException
	{
		device = Device.getPseudoDevice();
		if(device == null)
		{
			throw new PkiException("get software device fail");
		}
	}
	/**
	 * BelrerixJWEPrivateKeyDecrypter also uses this table, so a change here changes decryption too.
	 * Only the RSA and SM2 OIDs map; anything else returns -1 and callers throw.
	 */
	static int getBelrerixPublicKeyAlgorithm(String oid)
	{
        if (oid.equals("1.2.840.113549.1.1.1"))//RSA/ECB/PKCS1Padding
        {
            return 16;
        }
        if (oid.equals("1.2.156.10197.1.301.3"))//SM2
        {
            return 64;
        }
		return -1;/*数字信封中只用到上述2种算法，其余算法不支持*/
	}
	@Override
	public byte[] encrypt(PublicKey pubkeyinfo, AlgorithmIdentifier algoid, byte[] in, int offset, int inlen) throws PkiException {

		String oid = algoid.getOid();
		
        int encryptAlgo = getBelrerixPublicKeyAlgorithm(oid);
        if(encryptAlgo < 0)
        {
			throw new PkiException("unknown public key encrypt algorithm " + oid);
        }
        
        byte[] cipher = null;
        net.belrerix.pki.PublicKey belrerixPublickey = null;
        try{

            // The ASN.1 PublicKey is turned back into SubjectPublicKeyInfo DER because the device
            // imports only that encoding.
            belrerixPublickey = device.importSubjectPublicKeyInfo(pubkeyinfo.toSubjectPublicKeyInfo().getASN1Object().encode());
    		if(belrerixPublickey == null)
    		{
    			throw new PkiException("importSubjectPublicKeyInfo fail");
    		}
    		
    		cipher = belrerixPublickey.encrypt(encryptAlgo, in, offset, inlen);

        }finally{
			if (belrerixPublickey != null){
				belrerixPublickey.free();
			}
        }
		// Conversion runs after the key is freed because it needs only the cipher bytes.
		// BelrerixJWEPrivateKeyDecrypter undoes it with sm2CipherFromDer before decrypting.
		if (encryptAlgo == 64)
		{
			cipher = Util.sm2CipherToDer(cipher);//如果是SM2算法要DER编码
		}
        return cipher;
	}
	@Override
	public void free() {
		device.free();
	}

	/**
	 * RSAES-OAEP using default parameters
	 * RSAES-OAEP using SHA-1 and MGF1 with SHA-1
	 * RSAES-OAEP using SHA-256 and MGF1 with SHA-256
	 * RSAES-PKCS1-v1_5
	 */
	@Override
	public byte[] encrypt(SubjectPublicKeyInfo pubkeyinfo, String algorithm, byte[] in, int offset, int inlen) throws PkiException {

		OaepParams oaepparam;
		// The OAEP names bypass the OID table, so its -1 check never applies to them. Their
		// OaepParams must equal those in BelrerixJWEPrivateKeyDecrypter for the same name.
		if(algorithm.equals("RSA-OAEP"))
		{
			byte[] label = new byte[0];
			oaepparam = new OaepParams(Hash.SHA1, 1, label);
			return oaepParamEncrypt(pubkeyinfo.getPublicKey(), oaepparam, in, offset, inlen);//RSAES-OAEP using default parameters
		}
		else if(algorithm.equals("RSA-OAEP-256"))
		{
            byte[] label = new byte[0];
			oaepparam = new OaepParams(Hash.SHA1, 3, label);
			return oaepParamEncrypt(pubkeyinfo.getPublicKey(), oaepparam, in, offset, inlen);//RSAES-OAEP using SHA-256 and MGF1 with SHA-256
		}
		
		String oid;
		if(algorithm.equals("RSA1_5"))
		{
			oid = "1.2.840.113549.1.1.1";//RSA
		}
		else if(algorithm.equals("SM2_3"))
		{
			oid = "1.2.156.10197.1.301.3";//SM2
		}
		else
		{
			throw new PkiException("no support PublicKeyEncrypt algo" + algorithm);
		}
		
		// Only RSA1_5 and SM2_3 reach here. For example, SM2_3 becomes its OID, maps to 64 in the
		// table, and the cipher comes back DER-encoded.
		AlgorithmIdentifier algoId = AlgorithmIdentifier.CreateAlgorithmIdentifier(oid);
		return encrypt(pubkeyinfo.getPublicKey(), algoId, in, offset, inlen);
	}
	/**
	 * Uses the same import-then-free pattern as the OID path but never applies the SM2 DER step,
	 * so the raw RSA-OAEP output is returned.
	 */
	public byte[] oaepParamEncrypt(PublicKey pubkeyinfo, OaepParams oaepparam, byte[] in, int offset, int inlen) throws PkiException {
		
        byte[] cipher = null;
        net.belrerix.pki.PublicKey belrerixPublickey = null;
        try{

            belrerixPublickey = device.importSubjectPublicKeyInfo(pubkeyinfo.toSubjectPublicKeyInfo().getASN1Object().encode());
    		if(belrerixPublickey == null)
    		{
    			throw new PkiException("importSubjectPublicKeyInfo fail");
    		}
    		
    		cipher = belrerixPublickey.rsaOaepEncrypt(oaepparam, in, offset, inlen);

        }finally{
			if (belrerixPublickey != null){
				belrerixPublickey.free();
			}
        }
		
        return cipher;
		
	}
	
}
