/*
 * Wraps a compact-serialized JWT that is either a JWS or a JWE, recorded in type, possibly
 * wrapping another JWT or carrying a claims set. decode chooses the kind by the number of
 * dot-separated parts. A JWS payload is parsed right away and decoded recursively when its "cty"
 * is "JWT". A JWE stays encrypted until the caller configures keys and implementations through the
 * setters and then calls decrypt. That call fills either the inner JWT or the claims set. Most
 * setters and verify calls forward to the inner object's first signer or recipient, and they throw
 * when the JWT has the wrong type.
 */
package net.belrerix.pki.encoding.json.jose;

import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;

public class JWT {
	/**
	 * Each constructor sets this to TYPE_JWS or TYPE_JWE. It gates every type-specific setter and
	 * getter.
	 */
	private int type;
	private JWS innerJWS;
	private JWE innerJWE;
	private JWT innerJWT;
	/**
	 * Empty in the constructors that take an inner object. It is parsed from plaintext in the
	 * other two constructors or by decrypt.
	 */
	private JWTClaimsSet claimsSet;    //并非每个JWT都有
	
	public final static int TYPE_JWS = 1;
	public final static int TYPE_JWE = 2;
	
	/**
	 * Used by JWE decoding with a null inner JWT. The claims stay empty until decrypt runs.
	 */
	public JWT(JWE jwe,JWT jwt) {
		claimsSet = new JWTClaimsSet();
		type = -1;
		innerJWT = jwt;
		innerJWE = jwe;
		type = TYPE_JWE;
	}
	
	public JWT(JWS jws,JWT jwt) {
		claimsSet = new JWTClaimsSet();
		type = -1;
		innerJWT =  jwt;
		innerJWS = jws;
		type = TYPE_JWS;
	}

	/**
	 * Parses the claims from the decrypted bytes and leaves innerJWT null.
	 */
	public JWT(byte[] plaintext,JWE JWEobj) throws PkiException {
		claimsSet = new JWTClaimsSet();
		claimsSet = new JWTClaimsSet(plaintext);
		type = -1;
		innerJWE = JWEobj;
		type = TYPE_JWE;
	}
	
	/**
	 * Parses the claims from the JWS payload and leaves innerJWT null.
	 */
	public JWT(byte[] plaintext,JWS JWSobj) throws PkiException {
		claimsSet = new JWTClaimsSet();
		claimsSet = new JWTClaimsSet(plaintext);
		type = -1;
		innerJWS = JWSobj;
		type = TYPE_JWS;
	}

	/**
	 * String.split drops trailing empty strings. For example, "a.b.c" gives 3 fields and is
	 * decoded as a JWS, while "a.b." gives 2 fields and is rejected.
	 */
	public static JWT decode(String text)throws PkiException {
		//jwt的编码方式跟jwe/jws有关，三段长度说明是jws编码，5段长度说明是jwe编码
	    String[] fields = text.split("\\.");
	    if(fields.length !=3 && fields.length !=5)
	    	throw new PkiException("Invalid JWT encode");
	    if(fields.length==3)
	    	return decodeJWSType (text);
	    else if(fields.length==5)
	    	return decodeJWEType(text);
	    else
	    	return null;
	}

	/**
	 * Any failure converting the bytes to a UTF-8 string is reported as a PkiException before
	 * decoding.
	 */
	public static JWT decode(byte[] encoded)throws PkiException {
		String text ;
		try {
			text = new String(encoded,"UTF-8");
		} catch (Exception e) {
			throw new PkiException("UTF-8 encode Fail");
		}
		return decode(text);
	}

	private static JWT decodeJWEType(String text) throws PkiException{
		JWE jweobj = JWE.decode(1, text);
		return new JWT(jweobj,null);
	}

	/**
	 * A missing payload throws. A nested JWS decodes its payload recursively, which may give a JWS
	 * or JWE, and leaves the outer claims empty. Otherwise the payload itself is parsed as the
	 * claims.
	 */
	private static JWT decodeJWSType(String text) throws PkiException {
		JWS  jwsobj = JWS.decode(1, text);
		byte[] payload = jwsobj.getPayload();
		if(payload==null)
			throw new PkiException("get JWS  Payload Fail");
		JWT  curJWT;
		if(isNestedJWT(jwsobj)) {  //判断是否为嵌套JWT
			JWT internalJWT = decode(payload);   //payload也可能是JWS或者JWE类型的enode，所以此处调用decode
			curJWT = new JWT(jwsobj,internalJWT);
		}
		else
			curJWT =  new JWT(payload,jwsobj);
		return curJWT;
	}
	
	/**
	 * Nesting is recognized only when "cty" is exactly "JWT". Any exception while reading counts
	 * as not nested.
	 */
	private static boolean isNestedJWT(JWE jwe) {
		try {
			String ctytype = jwe.getProtectedHeaderString("cty");
			if(ctytype==null)
				return false;
			if(ctytype.equals("JWT"))
				return true;
			return false;
		}
		catch(Exception e) {
			return false;
		}
	}

	/**
	 * Only the first signer's protected "cty" is examined. A missing signer or any exception gives
	 * false.
	 */
	private static boolean isNestedJWT(JWS jws) {
		try {
			JWSSignerInfo signerinfo = jws.getSignerInfo(0);
			if(signerinfo==null)
				return false;
			String ctytype = signerinfo.getProtectedHeaderString("cty");
			if(ctytype==null)
				return false;
			if(ctytype.equals("JWT"))
				return true;
			return false;
		}
		catch(Exception e) {
			return false;
		}
	}

    
	/**
	 * Requires a JWE built by decode or a constructor, with keys and implementations already set
	 * on it. A nested payload replaces innerJWT and leaves claimsSet unchanged; otherwise the
	 * claims are replaced.
	 */
	public void decrypt() throws PkiException { 
		if(type!=TYPE_JWE) 
			throw new PkiException("No JWE type");
		byte[] plaintext = innerJWE.decrypt();
		if(plaintext == null) 
			throw new PkiException("decrypt fail");
			//如果内部还有一层JWT的数据，那么需要继续解析
		if(isNestedJWT(innerJWE)) {
			innerJWT = JWT.decode(plaintext);
		}
		else
			claimsSet = new JWTClaimsSet(plaintext);		
		return ;
	}
	
	public String encode()  throws PkiException{
		if(type == TYPE_JWS)
			return innerJWS.encode();
		else if (type == TYPE_JWE ) 
			return innerJWE.encode();		
		else
			return null;
	}
	
	public JWTClaimsSet getClaimsSet() {
		return claimsSet;
	}
	
	public JWE getJWEObject() {
		if(type==TYPE_JWE)
			return innerJWE;
		else
			return null;
	}
		
	public JWS getJWSObject() {
		if(type==TYPE_JWS)
			return innerJWS;
		else
			return null;
	}

	/**
	 * Returns innerJWT only when "cty" marks nesting. A nested JWE gives null here until decrypt
	 * has decoded its inner JWT.
	 */
	public JWT getNestedJWTObject() {
		if(isNested())
			return innerJWT;
		else
			return null;
	}
		
	/**
	 * For a JWS this reads the first signer's protected header, and a JWS without signers gives
	 * null.
	 */
	public JSON getProtectedHeader(String name) throws PkiException {
		if(type==TYPE_JWS && innerJWS!=null) {
			JWSSignerInfo signerinfo = innerJWS.getSignerInfo(0);
			if(signerinfo==null)
				return null;
			return  signerinfo.getProtectedHeader(name);
		}
		else if(type==TYPE_JWE && innerJWE!=null) {
			return innerJWE.getProtectedHeader(name);			
		}
		return null;
	}
	
	public String getProtectedHeaderString(String name) throws PkiException {
		if(type==TYPE_JWS && innerJWS!=null) {
			JWSSignerInfo signerinfo = innerJWS.getSignerInfo(0);
			if(signerinfo==null)
				return null;
			return  signerinfo.getProtectedHeaderString(name);
		}
		else if(type==TYPE_JWE && innerJWE!=null) {
			return innerJWE.getProtectedHeaderString(name);			
		}
		return null;
	}
	
	
	
	public int getType() {
		return type;
	}
	
	public boolean isNested() {
		if(type==TYPE_JWS && innerJWS!=null)
			return isNestedJWT(innerJWS);
		else if(type==TYPE_JWE && innerJWE!=null) 
			return isNestedJWT(innerJWE);			
		return false;
	}

	/**
	 * Only the first recipient receives the key.
	 */
	public JWT setDecryptKey(byte[] Key) throws PkiException{
		if(type!=TYPE_JWE)
			throw new PkiException("No JWE type");
		innerJWE.getRecipientInfo(0).setDecryptKey(Key);
		return this;
	}

	/**
	 * No type check is done here. A non-JWS JWT forwards to the inner JWE.
	 */
	public JWT setHashImplement(IHash hashImpl){
		if(type==TYPE_JWS)
			innerJWS.setHashImplement(hashImpl);
		else
			innerJWE.setHashImplement(hashImpl);
		return this;
	}

	public JWT setKDFImplement(IJWEKDF kDFImplement) throws PkiException {
		if(type!=TYPE_JWE)
			throw new PkiException("No JWE type");
		innerJWE.setKDFImplement(kDFImplement);
		return this;
	}

	public JWT setKeyUnWrapImplement(IJWEKeyUnwarp keyUnWarpImplement) throws PkiException {
		if(type!=TYPE_JWE)
			throw new PkiException("No JWE type");
		innerJWE.setKeyUnWrapImplement(keyUnWarpImplement);
		return this;
	}

	public JWT setMacImplement(IMac macImpl) throws PkiException {
		if(type!=TYPE_JWS)
			throw new PkiException("No JWS type");
		innerJWS.setMacImplement(macImpl);
		return this;
	}

	public JWT setSymEncrypter(IJWECipher encrypter) throws PkiException {
		if(type!=TYPE_JWE)
			throw new PkiException("No JWE type");
		innerJWE.setSymEncrypter(encrypter);
		return this;
	}

	public JWT setVerifyImplement(IJWSVerify verifyImpl) throws PkiException {
		if(type!=TYPE_JWS)
			throw new PkiException("No JWS type");
		innerJWS.setVerifyImplement(verifyImpl);
		return this;
	}

	public JWT setX509CertificateAndPrivateKey(JWEX509CertificateAndPrivateKey certInfo) throws PkiException {
		if(type!=TYPE_JWE)
			throw new PkiException("No JWE type");
		innerJWE.setX509CertificateAndPrivateKey(certInfo);
		return this;
	}

	public JWT setX509CertificateAndPrivateKeys(Iterator<JWEX509CertificateAndPrivateKey> certInfos) throws PkiException {
		if(type!=TYPE_JWE)
			throw new PkiException("No JWE type");
		innerJWE.setX509CertificateAndPrivateKeys(certInfos);
		return this;
	}

	public JWT setX509CertificateAndPrivateKeys(List<JWEX509CertificateAndPrivateKey>certInfos )  throws PkiException {
		if(type!=TYPE_JWE)
			throw new PkiException("No JWE type");
		innerJWE.setX509CertificateAndPrivateKeys(certInfos);
		return this;
	
	}

	/**
	 * Checks the MAC of the first signer only.
	 */
	public boolean verifyMac(byte[] mackey) throws PkiException{
		if(type!=TYPE_JWS)
			throw new PkiException("No JWS type");
		if(innerJWS == null)
			throw new PkiException("JWS object is null");
		return innerJWS.verifyMac(0, mackey);
	}
	
	/**
	 * Checks the signature of the first signer only, using the given certificate.
	 */
	public boolean verifySignature(X509Certificate cert) throws PkiException{
		if(type!=TYPE_JWS)
			throw new PkiException("No JWS type");
		if(innerJWS == null)
			throw new PkiException("JWS object is null");
		return innerJWS.verifySignature(0, cert);
	}
	



}
