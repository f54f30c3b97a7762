package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

/**
 * @ClassName: JWEEncryptedContentInfo
 * @Description: 保存	加密的内容相关信息, iv,tag, chiperText等<br>
 * <br>
 * @see IJWECipher,JWEBuilder ; <br>
 * iv - CEK IV<br>
 * cipher -	加密的内容密文<br>
 * tag - 认证tag<br>
 *
 */
public class JWEEncryptedContentInfo {

	/**
	 * These fields hold raw bytes. Base64url is applied only in the get*Encode methods.
	 */
	private byte[] iv = null;
	private byte[] cipher = null;
	private byte[] tag = null;

	public JWEEncryptedContentInfo(byte[] encodeIV, byte[] encodeCipher, byte[] encodeTag){
		this.iv = encodeIV;
		this.cipher = encodeCipher;
		this.tag = encodeTag;
	}

	/**
	 * 解密内容密文
	 * @param encAlgo : 加密算法,值为A128CBC-HS256, A192CBC-HS384, A256CBC-HS512, A128GCM, A192GCM, A256GCM, SM4CBC-HSM3
	 * @param CEK : 解密密钥
	 * @param aad : 附加数据
	 * @param symCipher : 解密实现对象 
	 */
	private byte[] decryptContent(String encAlgo, byte[] CEK, byte[] aad, IJWECipher symCipher) throws PkiException{
		byte[] ret = null;
		
		// All three parts must be present. The tag is passed to decrypt for every algorithm,
		// CBC-HS included.
		if((cipher ==null) || (tag ==null) || (iv ==null)){
			throw new PkiException("decryptContentByAESGcm fail  chiperdata invalid");
		}
		
		ret = symCipher.decrypt(encAlgo, 
				CEK, 
				iv,
				aad,
				cipher, 
				0,
				cipher.length,
				tag);

		return ret;
	}


	/**
	 * 内容加密并返回保存密文的对象
	 * @param encAlgo : 加密算法,值为A128CBC-HS256, A192CBC-HS384, A256CBC-HS512, A128GCM, A192GCM, A256GCM, SM4CBC-HSM3
	 * @param plain : 待加密的数据
	 * @param CEK : 加密密钥
	 * @param iv : 加密初始向量
	 * @param aad : 附加认证数据
	 * @param symEncryter : 加密实现对象 
	 */
	private static JWEEncryptedContentInfo encryptedContent(String encAlgo, byte[] plain, 
			byte[] CEK, byte[] iv, 
			byte[] aad, 
			IJWECipher symEncryter)  throws PkiException {

		byte[] cipher = null;
		byte[] tag = null;
		
		cipher  = symEncryter.encrypt(encAlgo, CEK, 
			iv, 
			aad,  
			plain, 
			0, 
			plain.length);
		
		// The tag is read from the cipher object after encrypt, so that instance must not run
		// another operation between the two calls.
		tag = symEncryter.getTag();
		
		return  new JWEEncryptedContentInfo(iv, cipher, tag);
	}

	/**
	 * 产生内容加密的IV
	 * @param encAlgo : 加密算法,值为A128CBC-HS256, A192CBC-HS384, A256CBC-HS512, A128GCM, A192GCM, A256GCM, SM4CBC-HSM3
	 */
	private static byte[] genCEKIV(String encAlgo, IRandomGenerator randGenerator) throws PkiException{
		byte[] ret = null;
		
		// The IV is 16 bytes for the CBC algorithms, matching the block size, and 12 bytes (96
		// bits) for GCM.
		if(encAlgo.equals("A128CBC-HS256") ||
				encAlgo.equals("A192CBC-HS384") ||
				encAlgo.equals("A256CBC-HS512") ||
				encAlgo.equals("SM4CBC-HSM3")){
			ret = randGenerator.generate(16);
		}else if(encAlgo.equals("A128GCM") ||
				encAlgo.equals("A192GCM") ||
				encAlgo.equals("A256GCM")){
			ret = randGenerator.generate(12);
		}else{
			throw new PkiException("genCEKIV fail by bad algo"+encAlgo);
		}

		return ret;
	}

	/**
	 * 获取加密的内容信息对象
	 * @param encAlgo : 加密算法,值为A128CBC-HS256, A192CBC-HS384, A256CBC-HS512, A128GCM, A192GCM, A256GCM, SM4CBC-HSM3
	 * @param plain : 待加密的数据
	 * @param CEK : 加密密钥
	 * @param aad : 附加认证数据
	 * @param symEncryter : 加密实现对象 
	 * @param randGenerator :随机数生成对象
	 */
	public static  JWEEncryptedContentInfo getEncryptedContentInfo(String encAlgo, byte[] plain, 
			byte[] CEK, 
			byte[] aad, 
			IJWECipher symEncryter,
			IRandomGenerator randGenerator) throws PkiException {
		
		byte[] fixiv = null;
		
		// A fresh random IV is drawn on every call, so repeated encryptions under the same CEK
		// never share an IV.
		fixiv = JWEEncryptedContentInfo.genCEKIV(encAlgo,randGenerator);
		
		return encryptedContent(encAlgo, plain, CEK, fixiv, aad, symEncryter);
	}

	/**
	 * 解密内容密文
	 * @param encAlgo : 加密算法,值为A128CBC-HS256, A192CBC-HS384, A256CBC-HS512, A128GCM, A192GCM, A256GCM, SM4CBC-HSM3
	 * @param CEK : 解密密钥
	 * @param aad : 附加数据
	 * @param symEncrypter : 对称解密实现对象 
	 */
	public byte[] decryptEncryptedContentInfo(String encAlgo, byte[] CEK, byte[] aad, IJWECipher symEncrypter) throws PkiException {
		return decryptContent(encAlgo, CEK, aad, symEncrypter);
	}

	public String getChiperEncode(){
		return Utils.getBase64URLEncode(this.cipher);
	}
	public String getIvEncode(){
		return Utils.getBase64URLEncode(this.iv);
	}
	public String getTagEncode(){
		return Utils.getBase64URLEncode(this.tag);
	}
}
