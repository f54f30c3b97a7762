package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.Hash;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.OaepParams;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyDecrypter;
import net.belrerix.pki.encoding.json.jose.IJWEPrivateKeyDecrypter;

/**
 * Holds its own dup of the key pair. free() releases only that copy, so the caller may free the
 * KeyPair it passed in right after construction.
 */
public class BelrerixJWEPrivateKeyDecrypter implements Freeable,PrivateKeyDecrypter,IJWEPrivateKeyDecrypter {
	private KeyPair keypair;
	public BelrerixJWEPrivateKeyDecrypter(KeyPair private_key) throws PkiException
	{
		this.keypair = private_key.dup();
		if(keypair == null)
		{
			throw new PkiException("keypair dup fail");
		}
	}
	/**
	 * RSAES-OAEP using default parameters
	 * RSAES-OAEP using SHA-1 and MGF1 with SHA-1
	 * RSAES-OAEP using SHA-256 and MGF1 with SHA-256
	 * RSAES-PKCS1-v1_5
	 */
	@Override
	public byte[] decrypt(String algorithm, byte[] in, int offset, int inlen) throws PkiException {
		
		OaepParams oaepparam;
		
		// The two OAEP names decrypt directly with OaepParams and never become an
		// AlgorithmIdentifier. They differ only in the second argument, which must match
		// BelrerixJWEPublicKeyEncrypter.
		if(algorithm.equals("RSA-OAEP"))
		{
			byte[] label = new byte[0];
			oaepparam = new OaepParams(Hash.SHA1, 1, label);
			return keypair.rsaOaepDecrypt(oaepparam, in, offset, inlen);//RSAES-OAEP using default parameters
		}
		else if(algorithm.equals("RSA-OAEP-256"))
		{
			byte[] label = new byte[0];
			oaepparam = new OaepParams(Hash.SHA1, 3, label);
			return keypair.rsaOaepDecrypt(oaepparam, in, offset, inlen);//RSAES-OAEP using SHA-256 and MGF1 with SHA-256
		}
		
		// RSA1_5 and SM2_3 become OIDs and go to the overload below. Any other name throws.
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
		
		AlgorithmIdentifier algoId = AlgorithmIdentifier.CreateAlgorithmIdentifier(oid);
		return decrypt(algoId, in, offset, inlen);
	}

	@Override
	public byte[] decrypt(AlgorithmIdentifier algoId, byte[] in, int offset, int inlen) throws PkiException {
		
		String oid = algoId.getOid();

		// The code table is shared with BelrerixJWEPublicKeyEncrypter so both directions agree. In
		// that table 64 is SM2, and a negative value means the OID is unsupported.
		int encryptAlgo = BelrerixJWEPublicKeyEncrypter.getBelrerixPublicKeyAlgorithm(oid);
		if(encryptAlgo < 0)
		{
			throw new PkiException("unknown public key encrypt algorithm " + oid);
		}
		
		byte[] indata;
		// The SM2 path takes a whole array, so a slice is copied out first. For example, offset 4
		// with inlen 100 gives a new 100-byte array.
		if(encryptAlgo == 64 && (offset != 0 || inlen != in.length))
		{
			indata = new byte[inlen];
			System.arraycopy(in,offset,indata,0, inlen);
		}
		else
		{
			indata = in;
		}
		
        if (encryptAlgo == 64)
        {
            // SM2密文为DER编码，解密前需转换
            indata = Util.sm2CipherFromDer(indata);
            return keypair.decrypt(encryptAlgo, indata);
        }
        // Non-SM2 input keeps its offset and length, with no copy.
        return keypair.decrypt(encryptAlgo, in, offset, inlen);
	}

	@Override
	public void free() {
		keypair.free();
	}

	

}
