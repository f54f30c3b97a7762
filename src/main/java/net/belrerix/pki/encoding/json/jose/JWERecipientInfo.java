/*
 * Holds one recipient's result of encrypting the content key: the key-encryption algorithm, the
 * encrypted key string, an optional unprotected header with parameters such as iv, tag or epk, and
 * the certificate and its identifier type. JWEBuilder reads the algorithm and header values to
 * fill the protected header in compact form. For decryption, a caller attaches a decrypt key or a
 * certificate and private key pair through chainable setters. The constructor is package-private,
 * so only code in this package creates instances.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * @ClassName: JWERecipientInfo
 * @Description: 保存接收者的加密类型, private header等信息
 * @see JWE, JWERecipienter;
 * encryptedKey - 加密后的CEK	<br>
 * decryptKey - 解密encryptedKey的密钥, 解密时用	<br>
 * cekAlgoName - 加密CEK的算法  <br>
 * unProtectHeader - 接收者的非保护头信息 <br>
 *
 */
public class JWERecipientInfo {
	private Header unProtectHeader;
	private String encryptedKey;
	private byte[] decryptKey;
	private String cekAlgoName;
	private int certIdType = 0;
	/**
	 * When set, getCert returns its certificate in place of the one given at construction.
	 */
	private JWEX509CertificateAndPrivateKey certAndPrivateKey =null;
	private X509Certificate cert;

	/**
	 * @param unProtectHeader: 为JWE_JSON格式时, 需要把加密CEK时需要的参数放在unprotectedHeader中, 比如iv, tag, epk,apu, apv 等
	 * @param certIdType : 证书标识类型
	 * @param cert: 公钥证书
	 */
	JWERecipientInfo(Header unProtectHeader,String encryptedKey, String cekAlgoName,int certIdType,X509Certificate cert){
		this.unProtectHeader = unProtectHeader;
		this.encryptedKey = encryptedKey;
		this.cekAlgoName = cekAlgoName;
		this.certIdType = certIdType;
		this.cert = cert;
	}
	
	public String getCekAlgo(){
		return cekAlgoName;
	}
	
	public X509Certificate getCert(){
		if(certAndPrivateKey!=null){
			return certAndPrivateKey.getCert();
		}
		return cert;
	}
	
	public int getCertIdType(){
		return certIdType;
	}
	
	public byte[] getDecryptKey(){
		return decryptKey;
	}
	
	public String getEncryptedKey(){
		return encryptedKey;
	}
	
	public Header getUnProtectHeader(){
		return unProtectHeader;
	}
	
	/**
	 * Returns null when there is no unprotected header at all; otherwise the lookup is left to the
	 * header.
	 */
	public JSON getUnProtectedHeader(String nodeName){
		if(unProtectHeader == null)
			return null;
		else
			return unProtectHeader.getHeaderJsonValue(nodeName);
	}
	
	/**
	 * Only a JSONString value is returned as text; numbers, objects or other JSON types give null,
	 * as does a missing header.
	 */
	public String getUnProtectedHeaderString(String nodeName){
		if(unProtectHeader == null)
			return null;
		else if(unProtectHeader.getHeaderJsonValue(nodeName) instanceof JSONString)
			return ((JSONString)unProtectHeader.getHeaderJsonValue(nodeName)).getString();
		else
			return null;
	}
	
	public JWEX509CertificateAndPrivateKey getX509CertificateAndPrivateKey(){
		return certAndPrivateKey;
	}
	/**
	 * 设置解密时使用的密钥
	 * @param decryptKey
	 * @return
	 */
	public JWERecipientInfo setDecryptKey(byte[] decryptKey){
		this.decryptKey = decryptKey;
		return this;
	}
	
	/**
	 * 设置解密时使用的证书和私钥
	 * @param certAndPrivateKey
	 * @return
	 */
	public JWERecipientInfo setX509CertificateAndPrivateKey(JWEX509CertificateAndPrivateKey certAndPrivateKey){
		this.certAndPrivateKey = certAndPrivateKey;
		return this;
	}
}
