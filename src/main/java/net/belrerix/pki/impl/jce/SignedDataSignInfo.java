/*
 * Holds the options for producing a SignedData signature. It starts from fixed defaults and
 * overrides them from a JSON object nested as signedData.sign in the sign parameters. Each option
 * is read only when it is present with the expected JSON type; otherwise its default stays. The
 * signing-certificate hash algorithm defaults by public-key algorithm. A table of pairs can
 * replace it, mapping the signature's hash id to the hash id used for the signing-certificate
 * attribute.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;

class SignedDataSignInfo
{
	boolean isContentInfo;
	boolean useSubjectKeyId;
	boolean isQ7;
	boolean hasSigningCertAttribute;
	AlgorithmIdentifier signingCertHashAlgo;
	boolean useSigningTime;
	int includeCertOption;
	
	SignedDataSignInfo(JSONObject signParam, int pkAlgo, int hashAlgo)
	{
		isContentInfo = true;
		useSubjectKeyId = false;
		isQ7 = false;
		hasSigningCertAttribute = true;
		signingCertHashAlgo = null;
		useSigningTime = false;
		includeCertOption = 2;
		
		// Set before any JSON is read, so this is the value kept when the table is absent or has
		// no usable pair.
		signingCertHashAlgo = getDefaultSigningCertHashAlgo(pkAlgo);
		// A missing signParam, a missing signedData or sign key, or a non-object value at either
		// level returns with all defaults.
		if (signParam == null) {
			return;
		}
		JSON tmpObj = signParam.getValue("signedData");
		if (tmpObj == null) {
			return;
		}
		if (!(tmpObj instanceof JSONObject)) {
			return;
		}
		JSONObject jo = (JSONObject)tmpObj;
		tmpObj = jo.getValue("sign");
		if (tmpObj == null) {
			return;
		}
		if (!(tmpObj instanceof JSONObject)) {
			return;
		}
		
		jo = (JSONObject)tmpObj;
		tmpObj = jo.getValue("useQ7");
		if (tmpObj instanceof JSONBoolean) {
			isQ7 = ((JSONBoolean)tmpObj).isTrue();
		}
		
		tmpObj = jo.getValue("useSubjectKeyId");
		if (tmpObj instanceof JSONBoolean) {
			useSubjectKeyId = ((JSONBoolean)tmpObj).isTrue();
		}
		
		tmpObj = jo.getValue("useSigningTime");
		if (tmpObj instanceof JSONBoolean) {
			useSigningTime = ((JSONBoolean)tmpObj).isTrue();
		}
		
		tmpObj = jo.getValue("includeCertOption");
		if (tmpObj instanceof JSONNumber) {
			// A fractional number is truncated by intValue.
			includeCertOption = ((JSONNumber)tmpObj).getNumber().intValue();
		}
		
		tmpObj = jo.getValue("isContentInfo");
		if (tmpObj instanceof JSONBoolean) {
			isContentInfo = ((JSONBoolean)tmpObj).isTrue();
		}
		
		// The pair table is consulted only when hasSigningCertAttribute is given explicitly as
		// true; without the key the attribute stays on, but the default algorithm is kept.
		tmpObj = jo.getValue("hasSigningCertAttribute");
		if (tmpObj instanceof JSONBoolean) {
			hasSigningCertAttribute = ((JSONBoolean)tmpObj).isTrue();
			if (hasSigningCertAttribute) {
				tmpObj = jo.getValue("signingCertHashAlgo");
				if (tmpObj instanceof JSONArray) {
					getSigningCertHashAlgo((JSONArray)tmpObj, hashAlgo);
				}
			}
		}
	}
	
	/**
	 * pkAlgo 2 selects the first OID with an explicit NULL parameter; every other value selects
	 * the second, built without one.
	 */
	private AlgorithmIdentifier getDefaultSigningCertHashAlgo(int pkAlgo)
	{
		if (pkAlgo == 2) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.401");
		}
		return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
	}
	
	/**
	 * Scans the pairs in order and stops at the first one that matches hashAlgo and names a
	 * supported id; non-array entries and unusable pairs are skipped. Example: hashAlgo 16384 with
	 * [[8192,16384],[16384,8192]] skips the first pair, then takes 8192 from the second, setting
	 * "1.3.14.3.2.26" with a NULL parameter.
	 */
	private void getSigningCertHashAlgo(JSONArray array, int hashAlgo)
	{
		JSON tmpObj;
		int size = array.size();
		for (int i = 0; i < size; ++i) {
			tmpObj = array.get(i);
			if (tmpObj instanceof JSONArray) {
				if (hasSigningCertHashAlgo((JSONArray)tmpObj, hashAlgo)) {
					break;
				}
			}
		}	
	}
	
	/**
	 * Uses the same id-to-OID table as JCESignedDataVerify.getCryptoHashAlgo, in the reverse
	 * direction. It sets the field and returns true, or returns false and leaves the field
	 * unchanged for an unknown id. Ids 8192 and 28672 get an explicit NULL parameter; the others
	 * are built without parameters.
	 */
	private boolean getSigningCertHashAlgo(int hashAlgo)
	{
		String oid;
		AlgorithmIdentifier signingCertHashAlgo;
		if (hashAlgo == 8192) {
			oid = "1.3.14.3.2.26";
			signingCertHashAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(oid);
		}
		else if (hashAlgo == 28672) {
			oid = "1.2.156.10197.1.401";
			signingCertHashAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(oid);
		}
		else {
			if (hashAlgo == 12288) {
				oid = "2.16.840.1.101.3.4.2.4";
			}
			else if (hashAlgo == 16384) {
				oid = "2.16.840.1.101.3.4.2.1";
			}
			else if (hashAlgo == 20480) {
				oid = "2.16.840.1.101.3.4.2.2";
			}
			else if (hashAlgo == 24576) {
				oid = "2.16.840.1.101.3.4.2.3";
			}
			else if (hashAlgo == 32768) {
				oid = "2.16.840.1.101.3.4.2.5";
			}
			else if (hashAlgo == 36864) {
				oid = "2.16.840.1.101.3.4.2.6";
			}
			else if (hashAlgo == 40960) {
				oid = "2.16.840.1.101.3.4.2.7";
			}
			else if (hashAlgo == 45056) {
				oid = "2.16.840.1.101.3.4.2.8";
			}
			else if (hashAlgo == 49152) {
				oid = "2.16.840.1.101.3.4.2.9";
			}
			else {
				if (hashAlgo != 53248) {
					return false;
				}
				oid = "2.16.840.1.101.3.4.2.10";
			}
			signingCertHashAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifier(oid);
		}
		
		this.signingCertHashAlgo = signingCertHashAlgo;
		return true;
	}
	
	// Each entry is a pair: [sign hash algo, signing cert hash algo]
	private boolean hasSigningCertHashAlgo(JSONArray arrayObj, int hashAlgo)
	{
		// A pair is rejected if its length is not 2, an element is not a number, or its first
		// number differs from hashAlgo. Otherwise the result, and whether the field changes,
		// depend on mapping the second number.
		if (arrayObj.size() != 2) {
			return false;
		}
		
		JSON tmpObj = arrayObj.get(0);
		if (!(tmpObj instanceof JSONNumber)) {
			return false;
		}
		if (((JSONNumber)tmpObj).getNumber().intValue() != hashAlgo) {
			return false;
		}
		
		tmpObj = arrayObj.get(1);
		if (!(tmpObj instanceof JSONNumber)) {
			return false;
		}
		
		return getSigningCertHashAlgo(((JSONNumber)tmpObj).getNumber().intValue());
	}
}
