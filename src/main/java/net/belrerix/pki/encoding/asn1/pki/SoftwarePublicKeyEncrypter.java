/*
 * Encrypts data with a public key. The SM2 encryption OID goes to the SM2 path, which converts the
 * key through SoftwareVerifier.ToSM2PublicKey and draws randomness from a JCE-backed generator.
 * Every other algorithm is passed to a new JCEPublicKeyEncrypter.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.SM2Cipher;

/*
实现了PublicKeyEncrypter接口,表示此类可用于公钥加密
此类用于软实现
*/
public class SoftwarePublicKeyEncrypter implements PublicKeyEncrypter{
	private JCESecureRandomGenerator rand=new JCESecureRandomGenerator();
	private byte[] sm2Encrypt(PublicKey pk,byte[] data,int offset, int len) throws PkiException{
		net.belrerix.pki.algorithm.ecc.ECCPublicKey sm2_pk=SoftwareVerifier.ToSM2PublicKey(pk);
        // The plaintext range is copied into its own array so that array can be zeroed after
        // encryption without touching the caller's buffer.
        byte[] plain=new byte[len];
        System.arraycopy(data,offset,plain,0,len);
        SM2Cipher cipher=sm2_pk.SM2Encrypt(plain,rand);
        for(int i=0;i<len;++i)		plain[i]=0;//wash memory
        return cipher.encode();
	}
	@Override
	public byte[] encrypt(PublicKey pk,AlgorithmIdentifier alg,/*加密算法*/byte[] plain,/*待加密原文*/int offset, int len/*原文长度*/) throws PkiException{
		if(alg.getOid().equals("1.2.156.10197.1.301.3"))//asymmetric_cipher OBJECT IDENTIFIER ::={iso(member-body) cn(156) gmssp(10197) pke(1) sm2(301) encryption(3)}
			return sm2Encrypt(pk,plain,offset,len);
		JCEPublicKeyEncrypter enc=new JCEPublicKeyEncrypter();
		return enc.encrypt(pk,alg,plain,offset,len);
	}
}
