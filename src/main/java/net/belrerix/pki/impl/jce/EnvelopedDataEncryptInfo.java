/*
 * Reads the optional envelopedData.encrypt object of a JSON config on top of these defaults:
 * ContentInfo wrapping on, identifier type 2, algorithm 2 and Q7 off. Any absent or wrongly typed
 * key keeps its default.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;

class EnvelopedDataEncryptInfo {

	boolean isContentInfo = true;
	int certIdType = 2;
	int encAlgo = 2;
	boolean isQ7 = false;

	EnvelopedDataEncryptInfo( JSONObject obj ) {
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
		sub = ((JSONObject)sub).getValue("encrypt");
		if( sub == null ) {
			return;
		}
		if( !(sub instanceof JSONObject) ) {
			return;
		}

		JSONObject encObj = (JSONObject) sub;
		JSON sub2 = encObj.getValue("algo");
		if( sub2 instanceof JSONNumber ) {
			encAlgo = getEnvelopedDataEncryptAlgoFromCrypto( ((JSONNumber)sub2).getNumber().intValue() );
		}

		sub2 = encObj.getValue("useQ7");
		if( sub2 instanceof JSONBoolean ) {
			isQ7 = ((JSONBoolean)sub2).isTrue();
		}

		// A true or absent value keeps type 2; false selects type 1.
		sub2 = encObj.getValue("useSubjectKeyId");
		if( sub2 instanceof JSONBoolean ) {
			if( ((JSONBoolean)sub2).isTrue() ) {
				certIdType = 2;
			} else {
				certIdType = 1;
			}
		}
		
		sub2 = encObj.getValue("isContentInfo");
		if( sub2 instanceof JSONBoolean ) {
			isContentInfo = ((JSONBoolean)sub2).isTrue();
		}
	}

	/**
	 * Maps an algorithm number from the config to the envelope builder's code, so 4 becomes 2 and
	 * 9 becomes 7. Any unlisted value, including a negative one, falls back to 2.
	 */
	static int getEnvelopedDataEncryptAlgoFromCrypto( int a ) {
		//对称加密
		if( a == 4 ) {
			return 2;
		} else if ( a == 5 ) {
			return 3;
		} else if ( a == 6 ) {
			return 4;
		} else if ( a == 3 ) {
			return 1;
		} else if ( a == 8 ) {
			return 5;
		} else if ( a == 9 ) {
			return 7;
		} else if ( a == 7 ) {
			return 6;
		}

		return 2;
	}

}
