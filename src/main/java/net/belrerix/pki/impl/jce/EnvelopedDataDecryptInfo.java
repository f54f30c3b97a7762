/*
 * Reads the optional envelopedData.decrypt object of a JSON config into constraints for
 * decryption. A missing or wrongly typed level leaves both fields null, which the decrypter treats
 * as no constraint.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;

class EnvelopedDataDecryptInfo {

	int[] acceptableAlgos = null;
	Boolean isContentInfo = null;
	
	EnvelopedDataDecryptInfo( JSONObject obj ) {
		if( obj == null ) {
			return;
		}
		JSON sub = obj.getValue("envelopedData");
		if( sub == null ) {
			return;
		}
		if( !(sub instanceof JSONObject) ) {
			return;
		}
		sub = ((JSONObject)sub).getValue("decrypt");
		if( sub == null ) {
			return;
		}
		if( !(sub instanceof JSONObject) ) {
			return;
		}

		JSONObject decObj = (JSONObject) sub;
		JSON sub2 = decObj.getValue("acceptableAlgo");
		if( sub2 instanceof JSONArray ) {
			JSONArray arr = (JSONArray) sub2;
			// Each number is converted with the same mapping the encrypter uses, so unknown values
			// become 2. A single non-number entry discards the whole list.
			acceptableAlgos = new int[arr.size()];
			for( int i=0; i<arr.size(); i++ ) {
				sub2 = arr.get(i);
				if( !(sub2 instanceof JSONNumber) ) {
					acceptableAlgos = null;
					break;
				}
				JSONNumber num = (JSONNumber) sub2;
				acceptableAlgos[i] = EnvelopedDataEncryptInfo.getEnvelopedDataEncryptAlgoFromCrypto( num.getNumber().intValue() );
			}
		}
		
		sub2 = decObj.getValue("isContentInfo");
		if( sub2 instanceof JSONBoolean ) {
			isContentInfo = ((JSONBoolean)sub2).isTrue();
		}
	}

}
