package net.belrerix.pki.impl.jce;

import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;

/**
 * Verification rules read from signedData.verify: acceptableAlgo (signature codes of
 * JCEPki.getCryptoSignatureAlgo), isContentInfo, hasSigningCertAttribute,
 * acceptableSigningCertHashAlgo (hash codes such as 16384 for SHA-256). Null, or a missing level or
 * value, means no constraint.
 */
class SignedDataVerifyInfo {
	int[] acceptableAlgos = null;
	Boolean isContentInfo = null;
	Boolean hasSigningCertAttribute = null;
	int[] acceptableSigningCertHashAlgo = null;
	/** as verifySignatureOption of the configuration: 1 checks the signer certificate's validity */
	int verifyOption = 1;

	SignedDataVerifyInfo(int[] acceptableAlgos, Boolean isContentInfo, Boolean hasSigningCertAttribute,
			int[] acceptableSigningCertHashAlgo, int verifyOption) {
		this.acceptableAlgos = acceptableAlgos;
		this.isContentInfo = isContentInfo;
		this.hasSigningCertAttribute = hasSigningCertAttribute;
		this.acceptableSigningCertHashAlgo = acceptableSigningCertHashAlgo;
		this.verifyOption = verifyOption;
	}

	SignedDataVerifyInfo(JSONObject obj) {
		if (obj == null) {
			return;
		}
		JSON sub = obj.getValue("signedData");
		if (!(sub instanceof JSONObject)) {
			return;
		}
		sub = ((JSONObject) sub).getValue("verify");
		if (!(sub instanceof JSONObject)) {
			return;
		}
		JSONObject verifyObj = (JSONObject) sub;
		acceptableAlgos = getInts(verifyObj.getValue("acceptableAlgo"));
		acceptableSigningCertHashAlgo = getInts(verifyObj.getValue("acceptableSigningCertHashAlgo"));
		sub = verifyObj.getValue("isContentInfo");
		if (sub instanceof JSONBoolean) {
			isContentInfo = ((JSONBoolean) sub).isTrue();
		}
		sub = verifyObj.getValue("hasSigningCertAttribute");
		if (sub instanceof JSONBoolean) {
			hasSigningCertAttribute = ((JSONBoolean) sub).isTrue();
		}
	}

	/**
	 * A list with an entry that is not a number gives null, as in EnvelopedDataDecryptInfo.
	 */
	static int[] getInts(JSON json) {
		if (!(json instanceof JSONArray)) {
			return null;
		}
		JSONArray arr = (JSONArray) json;
		int[] values = new int[arr.size()];
		for (int i = 0; i < arr.size(); i++) {
			if (!(arr.get(i) instanceof JSONNumber)) {
				return null;
			}
			values[i] = ((JSONNumber) arr.get(i)).getNumber().intValue();
		}
		return values;
	}
}
