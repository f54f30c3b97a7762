/*
 * Builds an encrypted JWE in compact form (type 1) or JSON form (type 2) from chained settings:
 * the content algorithm, the recipients, the headers, the AAD and pluggable crypto
 * implementations. encrypt checks the settings, draws a random content key sized for the content
 * algorithm and has every recipient encrypt it. It then writes alg, enc and any compact
 * key-management parameters into the protected header. It encrypts the plaintext with AAD built
 * from the encoded protected header, and zeroes the key before returning. encrypt writes into the
 * builder's own protected header, so user headers must be added before it is called.
 */
package net.belrerix.pki.encoding.json.jose;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEGenerateRandom;

/**
 * @ClassName: JWEBuilder
 * @Description: 构造JWE对象, 用来构造JWE Compact 和JWE Json格式密文
 * @see JWE,JWERecipienter
 *
 */
public class JWEBuilder {
	/**
	 * Starts at -1, but the constructor only stores 1 or 2 and throws for any other value, so a
	 * built instance always holds one of those two.
	 */
	private int 	type 		= -1;	/* 格式:	紧凑/JSON	*/
	/**
	 * Optional; when set it is passed to every recipient, to certificate-info building and to the
	 * resulting JWE.
	 */
	private IHash hashInterface =null; 	/* 摘要函数,可为NULL		 */

	/* 数据 */
	private ArrayList<JWERecipienter> 	recipienters 	= new ArrayList<JWERecipienter>();			/* 接收者 							*/
	/**
	 * Null unless addCertChain is called; only used when certificate information is added for RSA
	 * or SM2_3 recipients in compact form.
	 */
	private ArrayList<X509Certificate>	certsChain		= null;
	
	/**
	 * During encrypt this also receives alg, enc and, in compact form, the key-management
	 * parameters, and its base64url encoding becomes part of the content AAD.
	 */
	private Header protectedHeader  	= null;     		/* 供全部会话者保护的头信息 			*/
	private Header shareUnprotectedHeader = null; 			/* 供全部会话者非保护的头信息 		*/
	/**
	 * Raw bytes; base64url-encoded both for the content AAD and for the JWE object, and left out
	 * of both when null.
	 */
	private byte[] aad=null;								/* 附加的AAD数据 					*/

	/* 加密参数 */
	private String contentEncryptedAlgo 	= null; 		/* 内容的加密算法 									*/
	private IJWEPublicKeyEncrypter 		publicKeyEncrypter 	= null;         /* 公钥加解密类 								*/
	private IJWEKeyAgreement 			keyAgreementObj 	= null;         /* 密钥协商类 									*/   
	private IJWECipher  				symEncrypter 		= null;         /*内容加解密类										    */
 	private IJWEKeyWrap 				keywrapObj 			= null; 		/*对称密钥包裹实现类     							*/
	private IJWEKDF 					kdfObj 				= null;         /* KDF实现类 										*/
	/**
	 * If this is still null when encrypt runs, checkParams stores a JCEGenerateRandom here, so the
	 * default stays on the builder afterwards.
	 */
	private IRandomGenerator 			randGenerator 		= null;         /* 随机源类, 未设置时加密使用默认实现*/   


	/**
	 * @param type: JWE格式，值为1(紧凑格式) 或 2(JSON格式)
	 */
	public JWEBuilder(int type) throws PkiException {
		protectedHeader = new Header();
		shareUnprotectedHeader = new Header();
		
		switch (type){
			case 1:
			case 2:
				this.type = type;
				break;
			default:
				throw new PkiException("no support JWE type "+type);
		}
	}
	
	/**
	 * Compact form has no per-recipient unprotected header, so the single recipient's
	 * key-management parameters are copied into the shared protected header. For example,
	 * A128GCMKW copies iv and tag, PBES2 copies p2s and p2c, and ECDH-ES copies epk. RSA and SM2_3
	 * recipients get certificate identification instead. Any other algorithm copies nothing but
	 * alg.
	 */
	private void addCompactTypeKEKHeader(JWERecipientInfo recipinfo) throws PkiException{
		String algoName = recipinfo.getCekAlgo();
		if(!algoName.equals("RSA1_5") && 
			!algoName.equals("RSA-OAEP") && 
			!algoName.equals("RSA-OAEP-256") &&
			!algoName.equals("SM2_3")){
			
			JSON encIV = null,authTag=null;
			if(algoName.equals("A128GCMKW") || 
					algoName.equals("A192GCMKW") ||
					algoName.equals("A256GCMKW")){
				
				encIV=recipinfo.getUnProtectedHeader("iv");
				authTag=recipinfo.getUnProtectedHeader("tag");
				// Both values are required; a recipient that did not produce either one makes the
				// whole encrypt fail.
				if(encIV==null || authTag==null ){
					throw new PkiException(algoName+"addCompactTypeKEKHeader fail, no iv or tag header");
				}
				protectedHeader.addHeaderValue("iv", encIV);			
				protectedHeader.addHeaderValue("tag", authTag);			
			}else if(algoName.equals("PBES2-HS256+A128KW")||
					algoName.equals("PBES2-HS384+A192KW") ||
					algoName.equals("PBES2-HS512+A256KW")){
				
				JSON salt=null,count=null;
				salt= recipinfo.getUnProtectedHeader("p2s");
				count = recipinfo.getUnProtectedHeader("p2c");
				if(salt ==null || count==null){
					throw new PkiException(algoName+"addCompactTypeKEKHeader fail, no salt or count header");
				}
				protectedHeader.addHeaderValue("p2s", salt);			
				protectedHeader.addHeaderValue("p2c", count);
			}else if(algoName.equals("ECDH-ES") ||
					algoName.equals("ECDH-ES+A128KW")|| 
					algoName.equals("ECDH-ES+A192KW") ||
					algoName.equals("ECDH-ES+A256KW")){
				
				JSON epk = null,apu=null, apv=null;
				epk = recipinfo.getUnProtectedHeader("epk");
				apu = recipinfo.getUnProtectedHeader("apu");
				apv = recipinfo.getUnProtectedHeader("apv");		
				// Only epk is required; apu and apv are copied just when the recipient supplied
				// them.
				if(epk == null ){
					throw new PkiException(algoName+"addCompactTypeKEKHeader fail, no epk ,apu or apv header");
				}		
				protectedHeader.addHeaderValue("epk", epk);		
				if(apu!=null){
					protectedHeader.addHeaderValue("apu", apu);		
				}
				if(apv!=null){
					protectedHeader.addHeaderValue("apv", apv);		
				}
			}
		}else{
			Utils.addCertInfo(protectedHeader,recipinfo.getCertIdType(),recipinfo.getCert(),hashInterface, certsChain);
		}
		
		protectedHeader.addHeaderValue("alg", algoName);		
	}


	/**
	 * 检查头里面是否有字段重复
	 * @throws PkiException
	 */
	private void checkHasDupHeaderParams() throws PkiException{
		Header unprotectedHeader=null;
		// Each recipient's own unprotected header is checked against the two shared headers, and
		// the first duplicate found throws.
		for(int i=0;i<recipienters.size();i++){
			unprotectedHeader =recipienters.get(i).getUnProtectHeader();
			if(Utils.hasDupItemInThreeHeaders(protectedHeader, shareUnprotectedHeader, unprotectedHeader)){
				throw new PkiException("hasDupItem In  headerparams");
			}
		}
	}
	
	/**
	 * 检查参数
	 * @param contentData
	 * @throws PkiException
	 */
	private void checkParams(byte[] contentData) throws PkiException{
		if(contentData==null || contentData.length==0){
			throw new PkiException("bad  encrypt data");
		}
		if(contentEncryptedAlgo==null){
			throw new PkiException("no set contentEncAlgo");
		}
		if(recipienters.size() ==0){
			throw new PkiException("no set recipienter");
		}
		if(symEncrypter ==null){
			throw new PkiException("no set symEncrypter");
		}
		// Lazy default, so encrypt works without setSecureRandomGenerator.
		if(randGenerator==null){
			randGenerator =new JCEGenerateRandom();
		}
		
		// Runs after the required-field checks, so missing settings are reported first.
		checkHasDupHeaderParams();
	}
	
	
	/**
	 * alg and enc are reserved because encrypt writes them itself; trying to set either one
	 * throws.
	 */
	private void checkPublicHeaderParam(String headerName) throws PkiException{
		if(headerName.equals("alg")){
			throw new PkiException("Cannt set PublicHeaderParam alg");
		}
		if(headerName.equals("enc")){
			throw new PkiException("Cannt set PublicHeaderParam alg");
		}
	}
	
	/**
	 * 内容加密的密钥
	 * @return
	 * @throws PkiException
	 */
	private byte[] genCekKey() throws PkiException{
		int keyLen = getCekKeyLength();
		return randGenerator.generate(keyLen);
	}
	
	/**
	 * Byte length of the content key. The CBC-HS variants take twice the AES size, as JWA defines
	 * them: A128CBC-HS256 gives 32. GCM takes the AES size, so A192GCM gives 24. Names outside the
	 * list throw, although setContentEncAlgo already accepts only these.
	 */
	private int getCekKeyLength() throws PkiException{
		if (contentEncryptedAlgo.equals("A128CBC-HS256")){
			return 32;
		}else if(contentEncryptedAlgo.equals("A192CBC-HS384")){
			return 48;
		}else if(contentEncryptedAlgo.equals("A256CBC-HS512")){
			return 64;
		}else if(contentEncryptedAlgo.equals("A128GCM")){
			return 16;
		}else if(contentEncryptedAlgo.equals("A192GCM")){
			return 24;
		}else if(contentEncryptedAlgo.equals("A256GCM")){
			return 32;
		}else if (contentEncryptedAlgo.equals("SM4CBC-HSM3")){
			return 32;
		}else{
			throw new PkiException("unknown cek algo");
		}
		
	}
	
	/**
	 * Gives the ASCII bytes of the base64url protected header, or that header combined with the
	 * base64url AAD when aad is set. It must run after updateProtectedHeader so that alg and enc
	 * are covered by authentication.
	 */
	private byte[] getEncryptedContentInfoAad() throws PkiException{

		String asciiHead =null;
		asciiHead =  getProtectHeaderEncode();
		byte[] asciiHeaderBytes=null;
		try {
			asciiHeaderBytes = asciiHead.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("getProtectHeaderEncodeBytes fail");
		}
		
		String asciiAad = null;
		byte[] asciiAadBytes=null;
		if(aad==null){
			return asciiHeaderBytes;
		}else{
			asciiAad = Utils.getBase64URLEncode(aad);
			try {
				asciiAadBytes = asciiAad.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("getAadEncodeBytes fail");
			}
		}
		return Utils.genJWEEncryptedContentInfoAad(asciiHeaderBytes, asciiAadBytes);
	}

	/**
	 * @param type: JWE格式，值为1(紧凑格式) 或 2(JSON格式)
	 */
	public static JWEBuilder getInstance(int type) throws PkiException{
		return new JWEBuilder(type);
	}

	private String getProtectHeaderEncode() throws PkiException{
		byte[] buffer=null;
		
		// The normalized JSON bytes are what gets base64url-encoded; a null result throws.
		buffer = protectedHeader.getJSONObject().normalize();
		if(buffer==null){
			throw new PkiException("getProtectHeaderEncode fail");
		}
		return Utils.getBase64URLEncode(buffer);
	}

	/**
	 * @param recipInfoList
	 * @throws PkiException 
	 */ 
	private void updateProtectedHeader(ArrayList<JWERecipientInfo> recipInfoList) throws PkiException{
		// In compact form the single recipient's parameters go into the protected header before
		// alg and enc are handled.
		if((this.type == 1)){
				addCompactTypeKEKHeader(recipInfoList.get(0));
		}

		boolean existFlag=true;
		// With more than one recipient, alg stays in each recipient's data; with exactly one, it
		// is written to the protected header.
		if (this.recipienters.size() >1){
			existFlag=true;
		}else{
			existFlag=false;
		}

		// 只有一个接收者时, alg放在保护头中
		if(!existFlag ) { 
			this.protectedHeader.addHeaderValue("alg", recipInfoList.get(0).getCekAlgo());
		}
		
		// enc is written for every format and recipient count.
		this.protectedHeader.addHeaderValue("enc", contentEncryptedAlgo);
	}

	/**
	 * 设置证书链
	 * @return
	 */
	public JWEBuilder addCertChain(ArrayList<X509Certificate> certsChain) {
		// The list is stored as given, not copied, so later changes by the caller are seen during
		// encrypt.
		this.certsChain = certsChain;
		return this;
	}

	/**
	 *  加密时只需添加公开头,如"kid"," x5c"
	 * @param headerName : 头的名字 
	 * @param headerValue : 头的字符串值
	 * @return
	 * @throws PkiException
	 */
	public JWEBuilder addProtectedHeader(String headerName, String headerValue) throws PkiException{
		checkPublicHeaderParam(headerName);
		protectedHeader.addHeaderValue(headerName, headerValue);
		return this;
	}

	
	public JWEBuilder addProtectedHeader(String headerName, JSON headerJsonValue) throws PkiException{
		checkPublicHeaderParam(headerName);
		protectedHeader.addHeaderValue(headerName, headerJsonValue);
		return this;
	}

	/**
	 * 增加接收者
	 */
	public JWEBuilder addRecipienter(JWERecipienter recipienter) throws PkiException{
		// Compact form allows exactly one recipient, so a second call throws; JSON form has no
		// limit.
		if((this.type == 1)  && (this.recipienters.size() >0)){
			//compact格式不能有多个recipienter
			throw new PkiException("COMPACT_SERIALIZATION type cannt set multi recipienter");
		}else{
			this.recipienters.add(recipienter);
		}
		
		return this;
	}

	/**
	 * JWE_JSON 格式时，添加共享非保护头信息
	 * @param headerName
	 * @param headerValue
	 * @return
	 * @throws PkiException
	 */
	public JWEBuilder addShareUnProtectedHeader(String headerName, String headerValue) throws PkiException {
		checkPublicHeaderParam(headerName);
		this.shareUnprotectedHeader.addHeaderValue(headerName, headerValue);
		return this;
	}
	
	/**
	 * 添加JSON类型共享非保护头信息
	 * @param headerName
	 * @param headerJsonValue
	 * @return
	 * @throws PkiException
	 */
	public JWEBuilder addShareUnProtectedHeader(String headerName, JSON headerJsonValue) throws PkiException {
		checkPublicHeaderParam(headerName);
		this.shareUnprotectedHeader.addHeaderValue(headerName, headerJsonValue);
		return this;
	}
	

	/**
	 * The order is fixed: check, key, per-recipient key encryption, protected header update, then
	 * content encryption and encoding. The AAD and the encoding stored in the JWE are both taken
	 * from the finished header, so they match.
	 */
	public JWE encrypt(byte[] plain) throws PkiException {
		checkParams(plain);
		
		// Generated before the try, so the finally block can always zero it, even when a recipient
		// or the content encryption throws.
		byte[] cek = genCekKey();
		try{
			ArrayList<JWERecipientInfo> recipInfoList  = new ArrayList<JWERecipientInfo>();
	
			boolean hasMoreRecipient = false;
			// Tells each recipient whether others exist, which matches the rule that alg goes to
			// the protected header only for a single recipient.
			if(recipienters.size()>1){
				hasMoreRecipient=true;
			}
			
			for(int index=0;index<recipienters.size(); index++){
				recipInfoList.add(recipienters.get(index).encryptKek(this.type, contentEncryptedAlgo, cek,publicKeyEncrypter,symEncrypter,randGenerator,keywrapObj,kdfObj,keyAgreementObj,hashInterface,hasMoreRecipient));
			}

			// Must come before the content AAD is computed; any header change after that point
			// would make the AAD differ from the encoded header.
			updateProtectedHeader(recipInfoList);
			/* 2 . content */
			JWEEncryptedContentInfo contentInfo = JWEEncryptedContentInfo.getEncryptedContentInfo(contentEncryptedAlgo,
										plain, 
										cek,
										getEncryptedContentInfoAad(),
										symEncrypter,
										randGenerator);
			
			JWE jwe = null;
			jwe=  new JWE(this.type, 
							this.protectedHeader, 
							getProtectHeaderEncode(), 
							shareUnprotectedHeader, 
							recipInfoList, 
							contentEncryptedAlgo, 
							aad==null?null:Utils.getBase64URLEncode(aad),
							contentInfo);
			
			// The JWE only receives a hash implementation when one was set here.
			if(hashInterface!=null){
				jwe.setHashImplement(hashInterface);
			}
			return jwe;
		}finally{
			// Zeroes this array only; any copies the recipients or ciphers kept are not touched
			// here.
			Arrays.fill(cek, (byte)0);
		}
	}
	
	/**
	 * 设置附加认证数据
	 * @param aad
	 */
	public JWEBuilder setAad(byte[] aad) {
		this.aad = aad;
		return this;
	}
	
	public JWEBuilder setContentEncAlgo(String algoName) throws PkiException {
		// Same list that getCekKeyLength and the content IV generation accept; any other name
		// throws and leaves the previous value.
		if(!(algoName.equals("A128CBC-HS256")|| 
				algoName.equals("A192CBC-HS384")|| 
				algoName.equals("A256CBC-HS512")|| 
				algoName.equals("A128GCM")||
				algoName.equals("A192GCM")|| 
				algoName.equals("A256GCM")||
				algoName.equals("SM4CBC-HSM3"))){
			throw new PkiException("bad ContentEncAlgo  "+algoName);
		}
		this.contentEncryptedAlgo = algoName;
		return this;
	}

	/**
	 * 设置摘要的实现类, 可以不设置
	 * @return
	 */
	public JWEBuilder setHashImplement(IHash hashInterface) {
		this.hashInterface=hashInterface;
		return this;
	}

	/**
	 * 设置KDF的实现类
	 * @param kdf
	 */
	public JWEBuilder setKDFImplement(IJWEKDF kdf) {
		this.kdfObj = kdf;
		return this;
	}

	/**
	 * 设置密钥协商的实现类
	 * @param ecdhKeyAgreeMent
	 */
	public JWEBuilder setKeyAgreementImplement(IJWEKeyAgreement ecdhKeyAgreeMent) {
		this.keyAgreementObj = ecdhKeyAgreeMent;
		return this;
	}

	/**
	 * 设置密钥包裹的实现类
	 * @param keywrap
	 */
	public JWEBuilder setKeyWrapImplement(IJWEKeyWrap keywrap) {
		this.keywrapObj = keywrap;
		return this;
	}

	/**
	 * 设置公钥加密的实现类
	 * @param publicEncrypter
	 */
	public JWEBuilder setPublicKeyEncrypter(IJWEPublicKeyEncrypter publicEncrypter) {
		this.publicKeyEncrypter = publicEncrypter;
		return this;
	}

	/**
	 * 设置随机数生成实现类
	 * @param randGenerator
	 */
	public JWEBuilder setSecureRandomGenerator(IRandomGenerator randGenerator) {
		// Passing null restores the JCEGenerateRandom default at the next encrypt.
		this.randGenerator = randGenerator;
		return this;
	}

	/**
	 * 设置对称加密的实现类
	 * @param symEncrypter
	 */
	public JWEBuilder setSymEncrypter(IJWECipher symEncrypter) {
		this.symEncrypter = symEncrypter;
		return this;
	}
	
}
