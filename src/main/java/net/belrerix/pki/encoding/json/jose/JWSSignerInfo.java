/*
 * Holds one signature entry of a JWS: the protected and unprotected headers, the certificate id
 * type, the signature or MAC bytes and, once resolved, the signer certificate. One public
 * constructor takes parsed data, keeps the received header encoding and derives the certificate id
 * from the header parameters. The other is what JWSSigner.sign uses, with the id and certificate
 * supplied. Both reject any header name present in both headers. Lookups prefer the protected
 * header, and checkSignCert settles the signer certificate using the x5c, x5t and x5t#S256
 * parameters through Utils.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64Url;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONString;

public class JWSSignerInfo {
	private Header protectedHeader;
	private Header unprotectedHeader;
	private boolean isSign;
	private int certId;   // 证书表示方式
	private byte[] signvalue;   //签名/Mac值
	private String protectedHeaderEncode;
	
	private X509Certificate signerCert; //验证过程中，由于实现了验证功能，所以可以得到签名证书
    
    /**
     * Package-private. It leaves both headers empty, no signature, and isSign false.
     */
    JWSSignerInfo() {
    	protectedHeader = null;
    	unprotectedHeader = null;
    	isSign = false;
    	certId = 2;
    	signerCert = null;
    	signvalue = null;
    	protectedHeaderEncode = null;
    	protectedHeader = new Header();
    	unprotectedHeader = new Header();
    }
    
    /**
     * The encoded header is kept as received, so getProtectHeaderEncode returns it unchanged
     * instead of re-normalizing. A null unprotected header becomes an empty one before the
     * duplicate check runs.
     */
    public JWSSignerInfo(Header protectedHeader,String protectedHeaderEncode,Header unprotectedHeader,byte[] signvalue) throws PkiException {
    	this.protectedHeaderEncode = protectedHeaderEncode;
    	this.protectedHeader = protectedHeader;
    	if(unprotectedHeader==null) 
    		this.unprotectedHeader = new Header();
    	else
    		this.unprotectedHeader = unprotectedHeader;
     	checkDupHeader();
    	setSignature(signvalue);
    	certId = Utils.getCertIdByRegisterParam(this.protectedHeader);
    }
    
    public JWSSignerInfo(Header protectedHeader,Header unprotectedHeader,int certId,byte[] signvalue,X509Certificate signCert) throws PkiException {
    	this.protectedHeader = protectedHeader;
    	if(unprotectedHeader == null)
    		this.unprotectedHeader = new Header();
    	else
    		this.unprotectedHeader = unprotectedHeader;
    	this.certId = certId;
    	this.signerCert = signCert;
    	checkDupHeader();
    	setSignature(signvalue);
    }

    
    private void checkDupHeader() throws PkiException {     
    	if(protectedHeader.haveSameHeaderParams(unprotectedHeader))   //两个头域不能出现相同的头域
    		throw new PkiException("has Dup Header in protectedheader and  unprotectedHeader!");
	}
    
    /**
     * The protected header wins when both headers could supply the name. The null result means
     * neither header has it.
     */
    private JSON getHeaderParams(String name) {
    	if(protectedHeader!=null) {
    		JSON jsonvalue = protectedHeader.getHeaderJsonValue(name);
    		if(jsonvalue!=null)
    			return jsonvalue;
    	}
    	if(unprotectedHeader!=null) {
    		JSON jsonvalue = unprotectedHeader.getHeaderJsonValue(name);
    		if(jsonvalue!=null)
    			return jsonvalue;
    	}
    	return null;
    }

	/**
	 * isSign becomes true even when the given value is null.
	 */
	private void setSignature(byte[] signvalue) {
		isSign = true;
		this.signvalue = signvalue;		
	}

	/**
	 * The x5c header is read only when no certificate is passed in. Its first element is parsed,
	 * and that certificate is used if it passes the x5t check and then the x5t#S256 check.
	 * Otherwise the passed certificate must pass both checks. With no certificate passed and a
	 * failing x5c certificate, the call throws "no sign cert". A passed certificate means x5c is
	 * never consulted.
	 */
	public X509Certificate checkSignCert(X509Certificate signCert,IHash hashImpl) throws PkiException {
		boolean bsameInHeader = false;
		X509Certificate internalSignCert = null;
		JSON json = (signCert==null) ? getHeaderParams("x5c") : null;
		if(json!=null) {
			if(!(json instanceof JSONArray))
				throw new PkiException("bad json cert!");
			JSONArray jsonArray = (JSONArray)json;
			if(jsonArray.size()<=0)
				throw new PkiException("bad json cert!");
			json = jsonArray.get(0);
			if(!(json instanceof JSONString))
				throw new PkiException("bad json cert!");
			JSONString jsoncert = (JSONString)json;
			internalSignCert = new X509Certificate(jsoncert.getString());
		}
		if(internalSignCert!=null) {
			bsameInHeader = Utils.verifyCertx5t(getHeaderParams("x5t"),"x5t",internalSignCert,hashImpl);
			// The second thumbprint check runs only when the first one succeeded.
			if(bsameInHeader)
				bsameInHeader = Utils.verifyCertx5t(getHeaderParams("x5t#S256"),"x5t#S256",internalSignCert,hashImpl);
		}
		if(bsameInHeader)
			signerCert = internalSignCert;
		else {
			if(signCert==null)
				throw new PkiException("no sign cert!");
			if(!Utils.verifyCertx5t(getHeaderParams("x5t"),"x5t",signCert,hashImpl))
				throw new PkiException("no match signCert by x5t#S256!");
			if(!Utils.verifyCertx5t(getHeaderParams("x5t#S256"),"x5t#S256",signCert,hashImpl))
				throw new PkiException("no match signCert by x5t#S256!");
			signerCert = signCert;
		}
		return signerCert;
	}

	/**
	 * Reads the protected header first and falls back to the unprotected header. The result is
	 * null when neither has a string "alg".
	 */
	public String getAlgo() {
    	String alg = protectedHeader.getHeaderStringValue("alg");
    	if(alg==null)
    		alg = unprotectedHeader.getHeaderStringValue("alg");
    	return alg;
	}

	public int getCertIdType() {
		return this.certId;
	}

	public Header getProtectHeader() {
		return this.protectedHeader;
	}

	/**
	 * Computed on the first call from the normalized protected header and then cached. Later
	 * header changes therefore do not alter the returned text.
	 */
	public String getProtectHeaderEncode() {
		if(protectedHeaderEncode==null)
			protectedHeaderEncode = Utils.getBase64URLEncode(this.protectedHeader.getJSONObject().normalize());
		return protectedHeaderEncode;
	}

	public JSON getProtectedHeader(String param) {
		return protectedHeader.getHeaderJsonValue(param);
	}
	
	/**
	 * Returns null when the parameter is absent or not a JSON string.
	 */
	public String getProtectedHeaderString(String param) {
		if(protectedHeader.getHeaderJsonValue(param)instanceof JSONString) 
			return ((JSONString)protectedHeader.getHeaderJsonValue(param)).getString();		
		else {
			return null;
		}
	}

	/**
	 * Returns the certificate set by the constructor or by checkSignCert if there is one.
	 * Otherwise it parses the first x5c entry without any thumbprint check and does not cache it.
	 */
	public X509Certificate getSignCert() throws PkiException {
		if(signerCert!=null)
			return signerCert;
		JSON json = getHeaderParams("x5c");
		if(json!=null) {
			if(!(json instanceof JSONArray))
				throw new PkiException("bad json cert!");
			JSONArray jsonArray = (JSONArray)json;
			if(jsonArray.size()<=0)
				throw new PkiException("bad json cert!");
			json = jsonArray.get(0);
			if(!(json instanceof JSONString))
				throw new PkiException("bad json cert!");
			JSONString jsoncert = (JSONString)json;
			return new X509Certificate(jsoncert.getString());
		}
		return null;
	}

	public byte[] getSignature() {
		return this.signvalue;
	}
	
	/**
	 * Null when no value has been set. Otherwise the raw bytes are base64url-encoded.
	 */
	public String getSignatureEncode() {
		if(this.signvalue==null)
			return null;
		return Base64Url.encode(false, false, 0, null, signvalue, 0, signvalue.length);
	}
	
	public Header getUnProtectHeader() {
		return this.unprotectedHeader;
	}

	public JSON getUnProtectedHeader(String param) {
		return unprotectedHeader.getHeaderJsonValue(param);
	}
	
	public String getUnProtectedHeaderString(String param) {
		if(unprotectedHeader.getHeaderJsonValue(param)instanceof JSONString)
			return ((JSONString)unprotectedHeader.getHeaderJsonValue(param)).getString();
		else
			return null;
	}

	boolean isSign() {
		return isSign;
	}
	
	/**
	 * True only for the ten certificate-based names. HMAC names, unknown names and a missing "alg"
	 * all give false.
	 */
	public boolean isSignature() {
		String algName = getAlgo();
		if(algName == null)
			return false;
		if(algName.equals("RS256") || algName.equals("RS384") || algName.equals("RS512") 
				|| algName.equals("PS256") || algName.equals("PS384") || algName.equals("PS512") 
				|| algName.equals("ES256") || algName.equals("ES384") || algName.equals("ES512") || algName.equals("SM2_1"))
			return true;
		return false;
	}
}
