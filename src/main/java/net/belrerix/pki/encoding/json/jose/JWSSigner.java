/*
 * Builds one signature or MAC entry for a JWS and returns it as a JWSSignerInfo. The caller picks
 * a mode by calling either setMacKey (with setMacImplement) or setSignCert, and may add headers,
 * crit entries and a certificate chain. Whichever of the two setters ran last decides the mode and
 * the algorithm name. sign() then writes any certificate headers and "alg" into the protected
 * header and adds b64/crit when the parent JWS flag asks for it. It encodes that header, gets the
 * signing input from the parent JWS, and computes the value through the configured implementation.
 * The resulting info object receives the same two Header instances this signer holds.
 */
package net.belrerix.pki.encoding.json.jose;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64Url;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONString;

public class JWSSigner {
	
	/**
	 * Accepts exactly the four MAC names listed, so setMacKey rejects any other name before it
	 * looks at the key length.
	 */
	private boolean IsMatchMacAlgo(String Algo) {
		if(Algo.equals("HS256")  || Algo.equals("HS384")  || Algo.equals("HS512") || Algo.equals("HSM3") )
			return true;
		return false;
	}

	/**
	 * Only "alg" is refused, for protected and unprotected adds alike. This keeps "alg" under the
	 * control of sign(), which always writes the configured algorithm name.
	 */
	private void checkPublicHeaderParam(String name) throws PkiException {
		// 目前未加约束，仅需要保证alg不能用错误接口进行设置
		if(name.equals("alg"))
			throw new PkiException("Cannt set PublicHeaderParam alg");
	}

	
    /**
     * Filled by the add methods and again during sign(). The same object is passed to the returned
     * JWSSignerInfo, so later changes here also show up there.
     */
    private Header protectedHeader;
	private Header unprotectedHeader;
	private IJWSSign signImpl;    //外部签名Impl，可以进行相关运算
	private IMac macImpl;    //Mac Impl
	/**
	 * Starts at 2 in the constructor and is replaced by setSignCert. It is passed to
	 * Utils.addCertInfo, but MAC mode reports 0 instead.
	 */
	private int certId;   // 证书表示方式
    private X509Certificate signCert;   //签名证书
    private String signAlgoName;
    private byte[] macKey;  // HMAC key
    private ArrayList<X509Certificate> certsChain;
    /**
     * Set by setMacKey and cleared by setSignCert. Both setters also overwrite signAlgoName, so
     * the last call decides both the mode and the algorithm.
     */
    private boolean bUseMac;
    
    public static JWSSigner getInstance() {
    	return new JWSSigner();
   }
    
    /**
     * Scans linearly and skips entries that are not JSON strings. It is used to keep each name
     * only once in "crit".
     */
    private boolean hasSameStringInJSONArray (JSONArray jsonarray,String s) {
    	JSON json;
    	for(int i=0;i<jsonarray.size();i++) {
    		json = jsonarray.get(i);
    		if(json instanceof JSONString) {
    			JSONString jsonstring = (JSONString) json;
    			if(jsonstring.getString().equals(s))
    				return true;
    		}
    	}
    	return false;
    }

	/**
	 * Minimum key sizes in bytes: 32 for HS256 and HSM3, 48 for HS384, 64 for HS512. For example,
	 * a 40-byte key gives false for HS384 and true for HS256. Any name not listed gives false.
	 */
	private boolean isAcceptableMacKeyLength(String Algo,int keylength) {
		if(Algo.equals("HS256")) 
		{
			if(keylength>=32)
				return true;
			else
				return false;
		}
		else if(Algo.equals("HS384")) {
			if(keylength>=48)
				return true;
			else
				return false;
		}
		else if(Algo.equals("HS512")) {
			if(keylength>=64)
				return true;
			else
				return false;
		}
		else if(Algo.equals("HSM3")) {
			if(keylength>=32)
				return true;
			else
				return false;
		}
		return false;
	}
	
	/**
	 * Ten certificate-based algorithm names are accepted, and setSignCert refuses all others.
	 */
	private boolean isMatchCertAlgo(String Algo ) {
		if (Algo.equals("RS256") ||Algo.equals("RS384") || Algo.equals("RS512") 
				|| Algo.equals("ES256") ||Algo.equals("ES384") || Algo.equals("ES512") 
				|| Algo.equals("PS256") ||Algo.equals("PS384") || Algo.equals("PS512")
				||Algo.equals("SM2_1"))
			return true;
		return false;
			
	}

	/**
	 * Returns true when the certificate has no extensions or no extension is found under that key.
	 * Otherwise bit 0 or bit 1 must be set in the extension's named bit string. A PkiException
	 * while reading gives false, which setSignCert reports as "not sign cert".
	 */
	private boolean isSignCert(X509Certificate cer) {//该方法待完善
		try {
			Extensions extensions = cer.getExtensions();
			if(extensions==null)
				return true;
			Extension keyUsageExt = extensions.get("2.5.29.15");
			if(keyUsageExt==null)
				return true;
			NamedBitStringExtension	keyUsages = (NamedBitStringExtension)keyUsageExt.getExtensionObject();
			// 位0、位1：digitalSignature、nonRepudiation
			return keyUsages.isSet(0)||keyUsages.isSet(1);
		}
		catch (PkiException e) {
			return false;
		}
	}

	// 更新crit头域（目前检测到为b64而已）
	private void updateCritHeader(int flag)throws PkiException{
		// The b64 handling depends only on bit value 2 of the parent flag. For example, flag 3
		// gives 3&2=2, so b64:false is added and "b64" goes into crit, while flag 1 gives 0 and
		// nothing is added.
		if((flag & 2)!=0) {
			addProtectedHeader("b64",JSONBoolean.False);
			addProtectCritHeaderValue("b64");
		}
	}
	
	// 先写入签名证书相关头域，再写入alg
	private void updateProtectedHeader(String signAlgoName,X509Certificate signCert,IHash hash) throws PkiException
	{
		// In MAC mode sign() passes a null certificate, so no certificate headers are written and
		// only "alg" is set.
		if(signCert!=null)
			Utils.addCertInfo(protectedHeader, certId,signCert,hash,certsChain);  
		protectedHeader.addHeaderValue("alg", signAlgoName);
	}
    
    public JWSSigner() {
    	protectedHeader = new Header();
    	unprotectedHeader = new Header();
    	signImpl = null;
    	macImpl = null;
    	certId = 2;
    	signCert = null;
    	signAlgoName = null;
    	macKey = null;
    	bUseMac = false;
    }
    
    /**
     * Keeps the caller's list reference. It is only used when sign() passes a certificate to
     * Utils.addCertInfo.
     */
    public JWSSigner addCertChain(ArrayList<X509Certificate> certsChain) {
    	this.certsChain = certsChain;
    	return this;
    }
    
    /****************************************************************
	 * 功能： 向Protected Header的crit中增加值		 		
	 * 参数： param crit中的头域名
	 * 返回值：  
	 *****************************************************************/
	public JWSSigner addProtectCritHeaderValue(String param) throws PkiException {	
			// If "crit" is absent, a new array is created and attached at the end. If it exists
			// but is not an array, the call throws. An existing array is changed in place, so it
			// needs no re-attaching. For example, adding "b64" to ["b64"] leaves it as ["b64"].
			boolean bNotExist = false;
			boolean bHavesame = false;
			JSONArray jsonarray = null;
			JSON json = protectedHeader.getHeaderJsonValue("crit");
    		if(json==null) {  //如果没有该key,先新建加入
    			bNotExist = true;
    			jsonarray = new JSONArray();	      
    		}
    		else {
    			if(json instanceof JSONArray)
    				jsonarray = (JSONArray)json;
    			else 
    				throw new PkiException("crit no  JSONArray Object!");
    		}
    		
    		bHavesame = hasSameStringInJSONArray(jsonarray,param);
    		if(!bHavesame) {				
    			JSONString jsonparam = new JSONString(param);
    			jsonarray.add(jsonparam);
    		}
    		// Only a newly created array is attached, because an existing one is already part of
    		// the header.
    		if(bNotExist)
    			protectedHeader.addHeaderValue("crit", jsonarray);
			return this;
		}
    
    
    /****************************************************************
	 * 功能： 增加Protected Header		 		
	 * 参数： param 字符串型 内容
	 * 返回值：  
	 *****************************************************************/
	public JWSSigner addProtectedHeader(String name, String value) throws PkiException {		
		// The name goes through checkPublicHeaderParam first, so "alg" is refused here and in the
		// other three add methods.
		checkPublicHeaderParam(name);
		protectedHeader.addHeaderValue(name,value);
		return this;
	}
	
	/****************************************************************
	 * 功能： 增加Protected Header		 		
	 * 参数： 
	 * 返回值：  
	 *****************************************************************/
	public JWSSigner addProtectedHeader(String name,JSON value) throws PkiException {		
		checkPublicHeaderParam(name);	
		protectedHeader.addHeaderValue(name,value);	
		return this;
	}
	
	/****************************************************************
	 * 功能： 增加UnProtected Header，字符类型		 		
	 * 参数： param 字符串型 内容
	 * 返回值：  
	 *****************************************************************/
	public JWSSigner addUnProtectedHeader(String name,String value) throws PkiException {		
		checkPublicHeaderParam(name);			
		unprotectedHeader.addHeaderValue(name,value);
		return this;
	}
	
	/****************************************************************
	 * 功能： 增加UnProtected Header 		 
	 * 参数： 任意
	 * 返回值：  
	 *****************************************************************/
	public JWSSigner addUnProtectedHeader(String name,JSON value) throws PkiException {		
		checkPublicHeaderParam(name);		
		unprotectedHeader.addHeaderValue(name,value);
		return this;
	}
	
	/****************************************************************
	 * 功能：获得Protect Header Encode		 		
	 * 参数：
	 * 返回值：  
	 *****************************************************************/
	public String getProtectHeaderEncode() {
		
		// The normalized header bytes are base64url-encoded. sign() calls this only after it has
		// finished its header updates, so the signing input covers the final protected header.
		byte[] describeBytes = protectedHeader.getJSONObject().normalize();
		return Base64Url.encode(false, false, 0, null, describeBytes, 0, describeBytes.length);
	}

	public JWSSigner setMacImplement(IMac macImpl) {
		this.macImpl =  macImpl;
		return this;
	}

	
    /**
     * Checks run in this order: algorithm name, then null key, then key length. A null key with an
     * unsupported name therefore reports the algorithm error. The key array reference is stored as
     * given.
     */
    public JWSSigner setMacKey (byte[] Key,String Algo) throws PkiException{
        if(!IsMatchMacAlgo(Algo))
        	throw new PkiException("no suppot mac algo " + Algo);
        if(Key==null)
        	throw new PkiException("key is null");
        if(isAcceptableMacKeyLength(Algo,Key.length)==false)
        	throw new PkiException("algo " + Algo+"no match keylength " + Key.length);

        signAlgoName = Algo;
        macKey = Key;
        bUseMac = true;
		return this;
	}
    
    /**
     * Checks run in this order: key usage, validity, then algorithm name. The fields are assigned
     * only after all three pass, so a failed call leaves the earlier configuration unchanged.
     */
    public JWSSigner setSignCert (int certIdType, String Algo,X509Certificate cert,IJWSSign signImplement) throws PkiException{
    	if(!isSignCert(cert))
    		throw new PkiException("not sign cert");
        if(!cert.isInValidity())
        	throw new PkiException("cert is not in validity");
        if(!isMatchCertAlgo(Algo))
        	throw new PkiException("unsupport cert algo" + Algo);
        certId = certIdType;
        signCert = cert;
        signImpl = signImplement;
        signAlgoName = Algo;
        bUseMac = false;
		return this;
	}

	/**
	 * Needs an algorithm name from setMacKey or setSignCert, plus the implementation for the
	 * active mode. Otherwise it throws before any header is touched.
	 */
	public JWSSignerInfo sign(JWS parentJWS,IHash hashImplement) throws PkiException{
		if(signAlgoName==null)
			throw new PkiException("no set algo param !");
		int internalCertId;
		X509Certificate internalCert;
		if(!bUseMac) {
			if(signImpl==null)
				throw new PkiException("no set Sign Implement !");
			internalCertId = certId;
			internalCert = signCert;
		}
		else {
			if(macImpl==null)
				throw new PkiException("no set mac Implement !");
			// MAC entries carry certificate id 0 and no certificate, so no certificate headers are
			// added.
			internalCertId = 0;
			internalCert = null;
		}
		// These header updates must come before getProtectHeaderEncode on the next lines, because
		// the signing input is built from that encoding.
		updateProtectedHeader(signAlgoName,internalCert,hashImplement);
		updateCritHeader(parentJWS.getFlag());
		byte[] signingInput = parentJWS.getSigningInput(getProtectHeaderEncode());
		byte[] signValue;
		if(!bUseMac)
			signValue = signImpl.sign(signAlgoName,signingInput, 0,signingInput.length);
		else
			signValue = macImpl.mac(signAlgoName,signingInput, macKey);
		// Passes this signer's own Header objects rather than copies, together with the
		// mode-dependent certificate id and certificate.
		return new JWSSignerInfo(protectedHeader,unprotectedHeader,internalCertId,signValue,internalCert);
	}


}
