/*
 * Wraps a JSON Web Token held by the native library as an opaque handle, hJWT, which every method
 * passes to a native call. A token is either created empty by kind (JWT(int)) or parsed from its
 * compact text form (JWT(String)). On the building side, callers set claims and headers and then
 * produce the compact string with sign, mac, one of the encrypt methods, or encode. On the reading
 * side, callers decrypt or verify and then read claims, the header, the JWS/JWE view or a nested
 * token. The claim setters and getters follow one convention: aud is stored as a JSON array, the
 * other registered names as plain text, and any other claim as encoded JSON. free releases the
 * handle, and finalize calls free.
 */
package net.belrerix.pki;

import java.util.Date;

import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * JWT:本类也可以直接操作获得JWE和JWS来进行更细节的操作
 * 
 */

public class JWT
implements Freeable{
	/**
	 * Kind codes that go in the type argument of JWT(int), which hands that value unchanged to
	 * newJWT.
	 */
	public final static int
		JWS_TYPE = 1, JWE_TYPE = 2;
	/**
	 * Registered claim names. setClaim and getClaimValue test for these names: aud is stored and
	 * read as a JSON array, and the other six are stored and read as raw text rather than as
	 * encoded JSON.
	 */
	public final static String
		ISSUER = "iss",
		AUDIENCE = "aud",
		SUBJECT = "sub",
		EXPIRATION_TIME = "exp",
		NOT_BEFORE = "nbf",
		ISSUED_AT = "iat",
		JWT_ID = "jti";
	/**
	 * Codes for the int type argument of sign and encryptByCert, which their log lines call
	 * certIdType; the code is passed unchanged to the native call.
	 */
	public final static int
		CERTID_TYPE_NONE = 0,
		CERTID_TYPE_X5C = 1,
		CERTID_TYPE_ONLY_CERT = 2,
		CERTID_TYPE_X5T = 3,
		CERTID_TYPE_X5T_S256 = 4;
	private final Logger logger = LoggerFactory.getLogger(JWT.class);
	static{
		// The native library has to be loaded before any native method of this class runs, or the
		// first such call fails with UnsatisfiedLinkError.
		Util.loadNativeLibrary();
	}
	/**
	 * Native token handle; 0 means no token. free resets it to 0, so a second free, for example
	 * one from finalize after an explicit free, does not release the same handle twice.
	 */
	private long hJWT;
	private native static long newJWT(int type);
	public JWT(int type)
	throws PkiException{
		logger.debug("Enter JWT(int type),type={}", new Integer(type));
		hJWT=newJWT(type);
		// newJWT returns 0 on failure; throwing here keeps an object with a zero handle from
		// reaching callers.
		if(hJWT==0){
			logger.error("JWT(int type) newJWT fail");
			throw new PkiException("newJWT fail");
		}
		logger.debug("Leave JWT(int type),return {}", hJWT);
	}
	private native static void setClaim(long h, byte[] field, byte[] value);
	private
	void setClaim(String field, Date value)
	throws PkiException{
		try{
			// The Date is turned into generalized-time bytes by Util. The getExpirationTime,
			// getIssuedAt and getNotBefore getters parse the same form back with
			// Util.parseGeneralizedTime.
			setClaim(hJWT, field.getBytes("UTF-8"), Util.toGeneralizedTime(value));
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.debug("utf-8 encode fail", e);
			throw new PkiException("utf-8 encode fail", e);
		}
	}
	private native static byte[] getClaimValue(long h, byte[] field);
	private native static byte[] getClaimsEncode(long h);
	private native static byte[] getHeader(long h);
	private native static void setAdditionalProtectedHeader(long h, byte[] header);
	private native static int getType(long h);
	private native static long getJWS(long h);
	private native static long getJWE(long h);
	private native static boolean hasNestedJWT(long h);
	private native static long getNestedJWT(long h);
	private native static void setNestedJWT(long h, long nestedJWT);
	private native static void freeJWT(long h);
	private native static void decryptByKey(long h, byte[] key);
	private native static void decryptByCert(long h, long cert);
	private native static byte[] encode(long h);
	private native static byte[] encryptByPwd(long h, int cek, byte[] pwd, int mode, int n, int c);
	private native static byte[] encryptByKey(long h, int cek, byte[] key, int mode);
	private native static byte[] encryptByCert(long h, int cek, long cert, int mode, int type);
	private native static long decode(byte[] jwt);
	private native static byte[] mac(long h, int algo, byte[] key);
	private native static byte[] sign(long h, int algo, long cert, int type);
	private native static boolean verifyMac(long h, byte[] key);
	private native static boolean verifySignature(long h, long cert);
	private
	JWT(long h){
		hJWT=h;
	}
	public
	JWT(String jwt)
	throws PkiException{
		logger.debug("Enter JWT(String jwt),jwt={}", jwt);
		try{
			// The compact token text is handed to the native parser as UTF-8 bytes; a 0 result
			// means the text could not be decoded.
			hJWT=decode(jwt.getBytes("UTF-8"));
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.debug("utf-8 encode fail", e);
			throw new PkiException("utf-8 encode fail", e);
		}
		if(hJWT==0){
			logger.error("JWT(String jwt) decode fail");
			throw new PkiException("decode fail");
		}
		logger.debug("Leave JWT(String jwt),return {}", hJWT);
	}
	public
	void decryptByCert(Certificate cert){
		logger.debug("Enter decryptByCert(Certificate cert)");
		if(cert!=null){
			cert.log(logger);
		}
		// A null certificate is sent to the native side as handle 0.
		decryptByCert(hJWT, cert==null?0:cert.hCert);
		logger.debug("Leave decryptByCert(Certificate cert)");
	}
	public
	void decryptByKey(byte[] key){
		logger.debug("Enter decryptByKey(byte[] key)");
		decryptByKey(hJWT, key);
		logger.debug("Leave decryptByKey(byte[] key)");
	}
	public
	void decryptByPwd(byte[] pwd){
		logger.debug("Enter decryptByPwd(byte[] pwd)");
		decryptByKey(hJWT, pwd);
		logger.debug("Leave decryptByPwd(byte[] pwd)");
	}
	public
	String encode()
	throws PkiException{
		logger.debug("Enter encode()");
		String retVal;
		try{
			// The native encoder returns the token as UTF-8 bytes, which are turned back into a
			// Java string here.
			retVal=new String(encode(hJWT), "UTF-8");
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.error("not utf-8 encode", e);
			logger.debug("Leave encode() fail");
			throw new PkiException("not utf-8 encode", e);
		}
		logger.debug("Leave encode(),return {}", retVal);
		return retVal;
	}
	public
	String encryptByCert(int cekAlgo, Certificate cert, int mode, int type)
	throws PkiException{
		logger.debug("Enter encryptByCert(int cekAlgo,Certificate cert,int kekAlgo,int certIdType),cekAlgo={},kekAlgo={},certIdType={}", new Object[]{
			new Integer(cekAlgo), new Integer(mode), new Integer(type)
		});
		if(cert!=null){
			cert.log(logger);
		}
		// Returns the compact encrypted token; mode and type are forwarded unchanged, and the type
		// argument takes a CERTID_TYPE_* code.
		byte[] bytes=encryptByCert(hJWT, cekAlgo, cert.hCert, mode, type);
		String retVal;
		try{
			retVal=new String(bytes, "UTF-8");
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.error("utf-8 decode fail", e);
			logger.debug("Leave encryptByCert(int cekAlgo,Certificate cert,int kekAlgo,int certIdType) fail");
			throw new PkiException("utf-8 decode fail", e);
		}
		logger.debug("Leave encryptByCert(int cekAlgo,Certificate cert,int kekAlgo,int certIdType),return {}", retVal);
		return retVal;
	}
	public
	String encryptByKey(int cekAlgo, byte[] key, int mode)
	throws PkiException{
		logger.debug("Enter encryptByKey(int cekAlgo,byte[] key,int kekAlgo),cekAlgo={},kekAlgo={}", new Integer(cekAlgo), new Integer(mode));
		// The key bytes and mode go to the native encrypter unchanged; its UTF-8 output is the
		// compact token.
		byte[] bytes=encryptByKey(hJWT, cekAlgo, key, mode);
		String retVal;
		try{
			retVal=new String(bytes, "UTF-8");
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.error("utf-8 decode fail", e);
			logger.debug("Leave encryptByKey(int cekAlgo,byte[] key,int kekAlgo) fail");
			throw new PkiException("utf-8 decode fail", e);
		}
		logger.debug("Leave encryptByKey(int cekAlgo,byte[] key,int kekAlgo),return {}", retVal);
		return retVal;
	}
	public
	String encryptByPwd(int cekAlgo, byte[] pwd, int mode, int saltLen, int iterCount)
	throws PkiException{
		logger.debug("Enter encryptByPwd(int cekAlgo,byte[] pwd,int kekAlgo,int saltLen,int iterCount),cekAlgo={},kekAlgo={},saltLen={},iterCount={}", new Object[]{
			new Integer(cekAlgo), new Integer(mode), new Integer(saltLen), new Integer(iterCount)
		});
		// saltLen and iterCount are forwarded as the native n and c arguments, together with the
		// password bytes.
		byte[] bytes=encryptByPwd(hJWT, cekAlgo, pwd, mode, saltLen, iterCount);
		String retVal;
		try{
			retVal=new String(bytes, "UTF-8");
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.error("utf-8 decode fail", e);
			logger.debug("Leave encryptByPwd(int cekAlgo,byte[] pwd,int kekAlgo,int saltLen,int iterCount) fail");
			throw new PkiException("utf-8 decode fail", e);
		}
		logger.debug("Leave encryptByPwd(int cekAlgo,byte[] pwd,int kekAlgo,int saltLen,int iterCount),return {}", retVal);
		return retVal;
	}
	@Override
	protected
	void finalize()
	throws Throwable{
		try{
			synchronized(this){
				/* it's protected from multi-thread accessing */
				free();
			}
		}
		finally{
			super.finalize();
		}
	}
	@Override
	public
	void free(){
		logger.debug("Enter free()");
		// The handle is cleared only after freeJWT returns, and the zero test makes repeated calls
		// harmless.
		if(hJWT!=0){
			logger.debug("hJWT={}", new Long(hJWT));
			freeJWT(hJWT);
			hJWT=0;
		}
		logger.debug("Leave free()");
	}
	public
	String getClaimStringValue(String field)
	throws PkiException{
		logger.debug("Enter getClaimStringValue(String name),name={}", field);
		String retVal;
		// getClaimValue already gives a JSONString for the six plain-text registered names, so
		// only aud and custom claims can reach the else branch below.
		JSON jsonV=getClaimValue(field);
		if(jsonV==null){
			logger.debug("Leave getClaimStringValue(String name),no value");
			return null;
		}
		if(jsonV instanceof JSONString){
			retVal=((JSONString)jsonV).getString();
		}
		else{
			// aud is held as an array, so it is unwrapped only when it has exactly one string
			// element. For example ["api"] gives "api", while ["a","b"] or [5] throws.
			if(field.equals(AUDIENCE)){
				JSONArray array=(JSONArray)jsonV;
				if(array.size()!=1){
					logger.error("not josn string");
					logger.debug("Leave getClaimStringValue(String name) fail");
					throw new PkiException("not json string");
				}
				jsonV=array.get(0);
				if(jsonV instanceof JSONString){
					retVal=((JSONString)jsonV).getString();
				}
				else{
					logger.error("not josn string");
					logger.debug("Leave getClaimStringValue(String name) fail");
					throw new PkiException("not json string");
				}
			}
			else{
				// A custom claim whose JSON value is not a string, such as a number or an object,
				// cannot be returned as a string.
				logger.error("not josn string");
				logger.debug("Leave getClaimStringValue(String name) fail");
				throw new PkiException("not json string");
			}
		}
		logger.debug("Leave getClaimStringValue(String name),return {}", retVal);
		return retVal;
	}
	public
	JSON getClaimValue(String field)
	throws PkiException{
		logger.debug("Enter getClaimValue(String name),name={}", field);
		try{
			byte[] bytes=getClaimValue(hJWT, field.getBytes("UTF-8"));
			// A null from the native side means the claim is absent, and callers such as the date
			// getters pass that on as null.
			if(bytes==null){
				logger.debug("Leave getClaimValue(String name),no value");
				return null;
			}
			String s=new String(bytes, "UTF-8");
			JSON jsonV;
			// aud has to parse as a JSON array, because both setClaim overloads always store it as
			// one.
			if(field.equals(AUDIENCE)){
				jsonV=JSON.decode(s);
				if(!(jsonV instanceof JSONArray)){
					logger.error("not josn array");
					logger.debug("Leave getClaimValue(String name) fail");
					throw new PkiException("not josn array");
				}
			}
			else if(field.equals(ISSUER)
			||field.equals(SUBJECT)
			||field.equals(EXPIRATION_TIME)
			||field.equals(NOT_BEFORE)
			||field.equals(ISSUED_AT)
			||field.equals(JWT_ID)){
				// These values are stored as unencoded text, so they are wrapped as strings here
				// rather than parsed as JSON; parsing plain text like a subject name would fail.
				jsonV=new JSONString(s);
			}
			else{
				// Custom claims are stored JSON-encoded by setClaim, so they are parsed back into
				// whatever JSON type they hold.
				jsonV=JSON.decode(s);
			}
			logger.debug("Leave getClaimValue(String name)");
			return jsonV;
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.error("not utf-8 encode", e);
			logger.debug("Leave getClaimValue(String name) fail");
			throw new PkiException("not utf-8 encode", e);
		}
	}
	public
	JSONObject getClaims()
	throws PkiException{
		logger.debug("Enter getClaims()");
		byte[] bytes=getClaimsEncode(hJWT);
		JSON jSON;
		try{
			// The whole claim set comes back as one JSON text, and it must decode to an object;
			// any other JSON type throws.
			jSON=JSON.decode(new String(bytes, "UTF-8"));
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.error("utf-8 decode fail", e);
			logger.debug("Leave getClaims() fail");
			throw new PkiException("utf-8 decode fail", e);
		}
		if(!(jSON instanceof JSONObject)){
			logger.error("claim not json object");
			logger.debug("Leave getClaims() fail");
			throw new PkiException("claim not json object");
		}
		logger.debug("Leave getClaims()");
		return (JSONObject)jSON;
	}
	public
	Date getExpirationTime()
	throws PkiException{
		logger.debug("Enter getExpirationTime()");
		Date retVal;
		// exp goes through getClaimStringValue, so a non-string value throws before parsing; the
		// text must be in the generalized-time form that setExpirationTime writes.
		String dateS=getClaimStringValue(EXPIRATION_TIME);
		if(dateS==null){
			logger.debug("Leave getExpirationTime(),no value");
			return null;
		}
		try{
			retVal=Util.parseGeneralizedTime(dateS.getBytes("UTF-8"));
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.error("utf-8 encode fail");
			logger.debug("Leave getExpirationTime() fail");
			throw new PkiException("utf-8 encode fail");
		}
		logger.debug("Leave getExpirationTime(),return {}", retVal);
		return retVal;
	}
	public
	JSONObject getHeader()
	throws PkiException{
		logger.debug("Enter getHeader()");
		byte[] bytes=getHeader(hJWT);
		// The raw header bytes are parsed with the same helper JWS uses for its headers.
		JSONObject retVal=JWS.toJSONObject(bytes);
		logger.debug("Leave getHeader()");
		return retVal;
	}
	public
	Date getIssuedAt()
	throws PkiException{
		logger.debug("Enter getIssuedAt()");
		Date retVal;
		// Same route as getExpirationTime: read the iat claim as a string, then parse it as
		// generalized time.
		String dateS=getClaimStringValue(ISSUED_AT);
		if(dateS==null){
			logger.debug("Leave getIssuedAt(),no value");
			return null;
		}
		try{
			retVal=Util.parseGeneralizedTime(dateS.getBytes("UTF-8"));
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.error("utf-8 encode fail");
			logger.debug("Leave getIssuedAt() fail");
			throw new PkiException("utf-8 encode fail");
		}
		logger.debug("Leave getIssuedAt(),return {}", retVal);
		return retVal;
	}
	public
	JWE getJWE()
	throws PkiException{
		logger.debug("Enter getJWE()");
		// A 0 handle means this token has no JWE form, and that is reported as an exception
		// instead of a null.
		long jwe=getJWE(hJWT);
		if(jwe==0){
			logger.error("getJWE fail");
			logger.debug("Leave getJWE() fail");
			throw new PkiException("not JWE");
		}
		JWE retVal=new JWE(jwe);
		logger.debug("Leave getJWE(),return {}", new Long(jwe));
		return retVal;
	}
	public
	JWS getJWS()
	throws PkiException{
		logger.debug("Enter getJWS()");
		// A 0 handle means this token has no JWS form.
		long jws=getJWS(hJWT);
		if(jws==0){
			logger.error("getJWS fail");
			logger.debug("Leave getJWS() fail");
			throw new PkiException("not JWS");
		}
		JWS retVal=new JWS(jws);
		logger.debug("Leave getJWS(),return {}", new Long(jws));
		return retVal;
	}
	public
	JWT getNestedJWT()
	throws PkiException{
		logger.debug("Enter getNestedJWT()");
		// A 0 result means there is no nested token, so checking hasNestedJWT first avoids this
		// exception.
		long nestedJWT=getNestedJWT(hJWT);
		if(nestedJWT==0){
			logger.error("getNestedJWT fail");
			logger.debug("Leave hasNestedJWT() fail");
			throw new PkiException("no NestedJWT");
		}
		JWT retVal=new JWT(nestedJWT);
		logger.debug("Leave hasNestedJWT(),return {}", new Long(nestedJWT));
		return retVal;
	}
	public
	Date getNotBefore()
	throws PkiException{
		logger.debug("Enter getNotBefore()");
		Date retVal;
		// Same route as getExpirationTime, for the nbf claim.
		String dateS=getClaimStringValue(NOT_BEFORE);
		if(dateS==null){
			logger.debug("Leave getNotBefore(),no value");
			return null;
		}
		try{
			retVal=Util.parseGeneralizedTime(dateS.getBytes("UTF-8"));
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.error("utf-8 encode fail");
			logger.debug("Leave getNotBefore() fail");
			throw new PkiException("utf-8 encode fail");
		}
		logger.debug("Leave getNotBefore(),return {}", retVal);
		return retVal;
	}
	public
	int getType(){
		logger.debug("Enter getType()");
		// The kind is read from the native token, which for a parsed token reflects the decoded
		// text rather than any constructor argument.
		int type=getType(hJWT);
		logger.debug("Leave getType(),return {}", new Integer(type));
		return type;
	}
	public
	boolean hasNestedJWT(){
		logger.debug("Enter hasNestedJWT()");
		boolean retVal=hasNestedJWT(hJWT);
		logger.debug("Leave hasNestedJWT(),return {}", new Boolean(retVal));
		return retVal;
	}
	public
	String mac(int algo, byte[] key)
	throws PkiException{
		logger.debug("Enter mac(int algo,byte[] key),algo={}", new Integer(algo));
		// The MAC is computed over the token, and the compact result comes back as UTF-8 bytes.
		byte[] bytes=mac(hJWT, algo, key);
		String retVal;
		try{
			retVal=new String(bytes, "UTF-8");
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.error("utf-8 decode fail", e);
			logger.debug("Leave mac(int algo,byte[] key) fail");
			throw new PkiException("utf-8 decode fail", e);
		}
		logger.debug("Leave mac(int algo,byte[] key),return {}", retVal);
		return retVal;
	}
	public
	void setAdditionalProtectedHeader(JSONObject h)
	throws PkiException{
		logger.debug("Enter setAdditionalProtectedHeader(JSONObject header)");
		byte[] bytes;
		try{
			// The header object is serialized to JSON text, and that text's UTF-8 bytes are handed
			// to the native side.
			String s=h.encode();
			logger.debug("header={}", s);
			bytes=s.getBytes("UTF-8");
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.error("utf-8 encode fail", e);
			logger.debug("Leave setAdditionalProtectedHeader(JSONObject header) fail");
			throw new PkiException("json encode fail", e);
		}
		setAdditionalProtectedHeader(hJWT, bytes);
		logger.debug("Leave setAdditionalProtectedHeader(JSONObject header)");
	}
	public
	void setClaim(String field, String value)
	throws PkiException{
		logger.debug("Enter setClaim(String name,String value),name={},value={}", field, value);
		// A single string audience is wrapped in a one-element array before it is stored, for
		// example "api" becomes ["api"]. That matches getClaimValue, which requires aud to be an
		// array.
		if(field.equals(AUDIENCE)){
			JSONString aSON=new JSONString(value);
			JSONArray array=new JSONArray();
			array.add(aSON);
			try{
				this.setClaim(hJWT, field.getBytes("UTF-8"), array.encode().getBytes("UTF-8"));
			}
			catch(java.io.UnsupportedEncodingException e){
				logger.debug("utf-8 encode fail", e);
				throw new PkiException("utf-8 encode fail", e);
			}
		}
		else if(field.equals(ISSUER)
		||field.equals(SUBJECT)
		||field.equals(EXPIRATION_TIME)
		||field.equals(NOT_BEFORE)
		||field.equals(ISSUED_AT)
		||field.equals(JWT_ID)){
			try{
				// Registered names other than aud are stored as the raw UTF-8 text of the value,
				// without JSON quoting.
				this.setClaim(hJWT, field.getBytes("UTF-8"), value.getBytes("UTF-8"));
			}
			catch(java.io.UnsupportedEncodingException e){
				logger.debug("utf-8 encode fail", e);
				throw new PkiException("utf-8 encode fail", e);
			}
		}
		else{
			// Any other claim name gets the value encoded as a JSON string, so getClaimValue can
			// decode it back to a JSONString.
			JSONString js=new JSONString(value);
			try{
				this.setClaim(hJWT, field.getBytes("UTF-8"), js.encode().getBytes("UTF-8"));
			}
			catch(java.io.UnsupportedEncodingException e){
				logger.debug("utf-8 encode fail", e);
				throw new PkiException("utf-8 encode fail", e);
			}
		}
		logger.debug("Leave setClaim(String name,String value)");
	}
	public
	void setClaim(String field, JSON v)
	throws PkiException{
		logger.debug("Enter setClaim(String name,JSON value),name={}", field);
		if(field.equals(AUDIENCE)){
			try{
				// An array is stored as is and a lone string is wrapped in a one-element array;
				// any other JSON type throws.
				if(v instanceof JSONArray){
					this.setClaim(hJWT, field.getBytes("UTF-8"), v.encode().getBytes("UTF-8"));
				}
				else if(v instanceof JSONString){
					JSONArray array=new JSONArray();
					array.add(v);
					this.setClaim(hJWT, field.getBytes("UTF-8"), array.encode().getBytes("UTF-8"));
				}
				else{
					throw new PkiException("bad json type");
				}
			}
			catch(java.io.UnsupportedEncodingException e){
				logger.debug("utf-8 encode fail", e);
				throw new PkiException("utf-8 encode fail", e);
			}
		}
		else if(field.equals(ISSUER)
		||field.equals(SUBJECT)
		||field.equals(EXPIRATION_TIME)
		||field.equals(NOT_BEFORE)
		||field.equals(ISSUED_AT)
		||field.equals(JWT_ID)){
			// Plain-text registered claims accept only a JSONString, whose unquoted text is stored
			// as with the String overload.
			if(!(v instanceof JSONString)){
				throw new PkiException("bad json type");
			}
			try{
				this.setClaim(hJWT, field.getBytes("UTF-8"), ((JSONString)v).getString().getBytes("UTF-8"));
			}
			catch(java.io.UnsupportedEncodingException e){
				logger.debug("utf-8 encode fail", e);
				throw new PkiException("utf-8 encode fail", e);
			}
		}
		else{
			try{
				// A custom claim keeps whatever JSON type it was given, in its encoded form.
				this.setClaim(hJWT, field.getBytes("UTF-8"), v.encode().getBytes("UTF-8"));
			}
			catch(java.io.UnsupportedEncodingException e){
				logger.debug("utf-8 encode fail", e);
				throw new PkiException("utf-8 encode fail", e);
			}
		}
		logger.debug("Leave setClaim(String name,JSON value)");
	}
	public
	void setExpirationTime(Date t)
	throws PkiException{
		logger.debug("Enter setExpirationTime(Date t),t={}", t);
		// Goes through the private Date overload, which stores generalized-time text.
		setClaim(EXPIRATION_TIME, t);
		logger.debug("Leave setExpirationTime(Date t)");
	}
	public
	void setIssuedAt(Date t)
	throws PkiException{
		logger.debug("Enter setIssuedAt(Date t),t={}", t);
		// Stored as generalized time, like the expiration time.
		setClaim(ISSUED_AT, t);
		logger.debug("Leave setIssuedAt(Date t)");
	}
	public
	void setNestedJWT(JWT subJWT){
		// subJWT must not be null, because its handle is read directly; only that handle is passed
		// to the native side.
		logger.debug("Enter setNestedJWT(JWT subJwt),subJwt={}", new Long(subJWT.hJWT));
		setNestedJWT(hJWT, subJWT.hJWT);
		logger.debug("Leave setNestedJWT(JWT subJwt)");
	}
	public
	void setNotBefore(Date t)
	throws PkiException{
		logger.debug("Enter setNotBefore(Date t),t={}", t);
		// Stored as generalized time, like the expiration time.
		setClaim(NOT_BEFORE, t);
		logger.debug("Leave setNotBefore(Date t)");
	}
	public
	String sign(int algo, Certificate cert, int type)
	throws PkiException{
		logger.debug("Enter sign(int algo,Certificate cert,int certIdType),algo={},certIdType={}", new Integer(algo), new Integer(type));
		if(cert!=null){
			cert.log(logger);
		}
		// The algorithm, certificate handle and certificate-id code go to the native signer, which
		// returns the compact signed token as UTF-8 bytes.
		byte[] bytes=sign(hJWT, algo, cert.hCert, type);
		String retVal;
		try{
			retVal=new String(bytes, "UTF-8");
		}
		catch(java.io.UnsupportedEncodingException e){
			logger.error("utf-8 decode fail", e);
			logger.debug("Leave sign(int algo,Certificate cert,int certIdType) fail");
			throw new PkiException("utf-8 decode fail", e);
		}
		logger.debug("Leave sign(int algo,Certificate cert,int certIdType),return {}", retVal);
		return retVal;
	}
	public
	boolean verifyMac(byte[] key){
		logger.debug("Enter verifyMac(byte[] key)");
		// The result comes straight from the native check, and no exception is raised for a
		// mismatch.
		boolean retVal=verifyMac(hJWT, key);
		logger.debug("Leave verifyMac(byte[] key),return {}", new Boolean(retVal));
		return retVal;
	}
	public
	boolean verifySignature(Certificate cert){
		logger.debug("Enter verifySignature(Certificate cert)");
		if(cert!=null){
			cert.log(logger);
		}
		// A null certificate is passed as handle 0, as in decryptByCert; the boolean comes back
		// unchanged from the native check.
		boolean retVal=verifySignature(hJWT, cert==null?0:cert.hCert);
		logger.debug("Leave verifySignature(Certificate cert),return {}", new Boolean(retVal));
		return retVal;
	}
}
