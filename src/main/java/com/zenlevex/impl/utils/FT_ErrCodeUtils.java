/*
 * Translates raw int status codes from the token stack into FTUserErrCode values. mapErrorCode
 * picks a category from the top 16 bits and hands the code to a per-category mapper, which
 * switches on the low 16 bits. Card status words below 0x10000 go to mapCosErrorCode instead, and
 * any detail value a mapper does not list becomes FT_OTHER_ERROR. For example, 0x10000003 masks to
 * 0x10000000, the PIN category, and its low part 3 gives FT_PIN_LOCK.
 */
package com.zenlevex.impl.utils;

import com.zenlevex.impl.comm.BtCommon;
import com.zenlevex.keyinterface.FTUserErrCode;

public class FT_ErrCodeUtils {
	private static int FT_STD_LIB_ERR = 0x00000000;
	/**
	 * 0x80000000, 0xA0000000 and 0xA1000000 are negative as ints, but they are only compared after
	 * bitwise masking, so the sign has no effect.
	 */
	private static int FT_MID_FUNCTION_ERR = 0x80000000;
	private static int FT_MID_PIN_ERR = 0x10000000;
	private static int FT_MID_SESSION_KEY_ERR = 0x20000000;
	private static int FT_MID_FILESYSTEM_ERR = 0x30000000;
	private static int FT_MID_ALG_ERR = 0x40000000;
	private static int FT_MID_USER_TYPE_ERR = 0x50000000;
	private static int FT_MID_CERT_PARAM_ERR = 0x60000000;
	private static int FT_MID_KEY_ERR = 0x70000000;
	private static int FT_MID_TRANS_ERR = 0xA0000000;
	/**
	 * This constant and the two transmit constants below use bits under the top byte. Under the
	 * 0xFFFF0000 mask, 0x60060000 and 0x60030000 therefore stay distinct from the certificate
	 * category 0x60000000.
	 */
	private static int FT_MID_SAVE_FILE_ERR = 0xA1000000;
	private static int FT_BT_TRANSMIT_ERR = 0x60060000;
	private static int FT_AUDIO_TRANSMIT_ERR = 0x60030000;

	/*
	 * The high 16 bits select the error category, the low 16 bits the detail.
	 */
	public FTUserErrCode mapErrorCode(int errCode) {
		if ((errCode & 0xFFFF0000) == FT_STD_LIB_ERR) {
			// Within the zero category only 0x6000 to 0x6FFF reach the card-status mapper; for
			// example 0x000063C2 goes there, while 0x00000123 becomes FT_OTHER_ERROR.
			if ((errCode & 0xFFFFF000) == 0x00006000) {
				return mapCosErrorCode(errCode);
			}else {
				return FTUserErrCode.FT_OTHER_ERROR;
			}
		}else if ((errCode & 0xFFFF0000) == FT_MID_FUNCTION_ERR) {
			return mapMidFunctionError(errCode);
		}else if ((errCode & 0xFFFF0000) == FT_MID_PIN_ERR) {
			return mapMidPINError(errCode);
		}else if ((errCode & 0xFFFF0000) == FT_MID_SESSION_KEY_ERR) {
			return mapMidSessionKeyError(errCode);
		}else if ((errCode & 0xFFFF0000) == FT_MID_FILESYSTEM_ERR) {
			return mapMidSystemFileError(errCode);
		}else if ((errCode & 0xFFFF0000) == FT_MID_ALG_ERR) {
			return mapMidAlgError(errCode);
		}else if ((errCode & 0xFFFF0000) == FT_MID_USER_TYPE_ERR) {
			return mapMidUserTypeError(errCode);
		}else if ((errCode & 0xFFFF0000) == FT_MID_CERT_PARAM_ERR) {
			return mapMidCertParamError(errCode);
		}else if ((errCode & 0xFFFF0000) == FT_MID_KEY_ERR) {
			return mapMidKeyError(errCode);
		}else if ((errCode & 0xFFFF0000) == FT_MID_TRANS_ERR) {
			return mapMidTransError(errCode);		
		}else if ((errCode & 0xFFFF0000) == FT_MID_SAVE_FILE_ERR) {
			return mapMidSaveFileError(errCode);
		}else if ((errCode & 0xFFFF0000) == FT_BT_TRANSMIT_ERR || (errCode & 0xFFFF0000) == FT_AUDIO_TRANSMIT_ERR) {
			return FTUserErrCode.FT_COMM_ERROR;
		}else if (errCode != BtCommon.InitResult.FTR_OK.getValue()) {
			return FTUserErrCode.FT_OTHER_ERROR;
		}else {
			return FTUserErrCode.FT_SUCCESS;
		}
	}
	
	private FTUserErrCode mapMidSaveFileError(int errCode) {
		FTUserErrCode ret = FTUserErrCode.FT_SUCCESS;

		switch (errCode & 0x0000FFFF) {
		case 0x00000001: {
			ret = FTUserErrCode.FT_COMM_ERROR;
			break;
		}
		default:
			ret = FTUserErrCode.FT_OTHER_ERROR;
			break;
		}
		
		return ret;

	}

	/**
	 * Detail 9 gives FT_COMM_ERROR and detail 1 gives FT_COMM_TIMEOUT, the only place in this
	 * class that returns FT_COMM_TIMEOUT.
	 */
	private FTUserErrCode mapMidTransError(int errCode) {
		FTUserErrCode ret = FTUserErrCode.FT_SUCCESS;
		int val = errCode & 0x0000FFFF; 
		
		if (val == 0x00000009) {
			ret = FTUserErrCode.FT_COMM_ERROR;
		}else if (val == 0x00000001) {
			ret = FTUserErrCode.FT_COMM_TIMEOUT;
		}else {
			ret = FTUserErrCode.FT_OTHER_ERROR;
		}
		return ret;
	}

	/**
	 * Details 3, 5, 6 and 4 map to cancel, interrupt, timeout and failure; for example 0x70000006
	 * gives FT_OPERATION_TIMEOUT.
	 */
	private FTUserErrCode mapMidKeyError(int errCode) {
		FTUserErrCode ret = FTUserErrCode.FT_SUCCESS;

		switch (errCode & 0x0000FFFF) {
		case 0x00000003: {
			ret = FTUserErrCode.FT_USER_CANCEL;
			break;
		}
		case 0x00000005: {
			ret = FTUserErrCode.FT_OPERATION_INTERRUPT;
			break;
		}
		case 0x00000006: {
			ret = FTUserErrCode.FT_OPERATION_TIMEOUT;
			break;
		}
		case 0x00000004: {
			ret = FTUserErrCode.FT_OPERATION_FAILED;
			break;
		}
		default:
			ret = FTUserErrCode.FT_OTHER_ERROR;
			break;
		}
		
		return ret;
	}
	
	/**
	 * Detail 1 gives FT_CERT_NOTMATCH and 2 gives FT_NO_CERT, the same result the function
	 * category gives for 9 and 0x0A.
	 */
	private FTUserErrCode mapMidCertParamError(int errCode) {
		FTUserErrCode ret = FTUserErrCode.FT_SUCCESS;

		switch (errCode & 0x0000FFFF) {
		case 0x00000001: {
			ret = FTUserErrCode.FT_CERT_NOTMATCH;
			break;
		}
		case 0x00000002: {
			ret = FTUserErrCode.FT_NO_CERT;
			break;
		}
		default:
			ret = FTUserErrCode.FT_OTHER_ERROR;
			break;
		}
		
		return ret;
	}

	private FTUserErrCode mapMidUserTypeError(int errCode) {
		FTUserErrCode ret = FTUserErrCode.FT_SUCCESS;
		int val = errCode & 0x0000FFFF; 

		switch (val) {
		case 0x00000001: {
			ret = FTUserErrCode.FT_OPERATION_FAILED;
			break;
		}
		case 0x00000002: {
			ret = FTUserErrCode.FT_OPERATION_FAILED;
			break;
		}
		default:
			ret = FTUserErrCode.FT_OTHER_ERROR;
			break;
		}
		
		return ret;

	}

	/**
	 * Any detail from 1 to 5 gives FT_SIGN_ALG_ERROR, so 0x40000003 and 0x40000005 map alike.
	 */
	private FTUserErrCode mapMidAlgError(int errCode) {
		FTUserErrCode ret = FTUserErrCode.FT_SUCCESS;
		int val = errCode & 0x0000FFFF; 

		switch (val) {
		case 0x00000001: 
		case 0x00000002: 
		case 0x00000003: 
		case 0x00000004: 
		case 0x00000005: 
		{
			ret = FTUserErrCode.FT_SIGN_ALG_ERROR;
			break;
		}
		default:
			ret = FTUserErrCode.FT_OTHER_ERROR;
			break;
		}
		
		return ret;

	}

	/**
	 * Detail 2 is the only path among the category mappers to FT_CERT_INVALID.
	 */
	private FTUserErrCode mapMidSystemFileError(int errCode) {
		FTUserErrCode ret = FTUserErrCode.FT_SUCCESS;

		switch (errCode & 0x0000FFFF) {
		case 0x00000001: {
			ret = FTUserErrCode.FT_COMM_ERROR;
			break;
		}
		case 0x00000002: {
			ret = FTUserErrCode.FT_CERT_INVALID;
			break;
		}
		default:
			ret = FTUserErrCode.FT_OTHER_ERROR;
			break;
		}
		
		return ret;

	}

	private FTUserErrCode mapMidSessionKeyError(int errCode) {
		FTUserErrCode ret = FTUserErrCode.FT_SUCCESS;

		switch (errCode & 0x0000FFFF) {
		case 0x00000001: {
			ret = FTUserErrCode.FT_COMM_ERROR;
			break;
		}
		default:
			ret = FTUserErrCode.FT_OTHER_ERROR;
			break;
		}
		
		return ret;

	}

	/**
	 * Details 4 and 5 both mean a wrong PIN, and 6 and 7 a bad length; for example 0x10000005
	 * gives FT_PASSWORD_WRONG.
	 */
	private FTUserErrCode mapMidPINError(int errCode) {
		FTUserErrCode ret = FTUserErrCode.FT_SUCCESS;

		switch (errCode & 0x0000FFFF) {
		case 0x00000001: {
			ret = FTUserErrCode.FT_COMM_ERROR;
			break;
		}
		case 0x00000003: {
			ret = FTUserErrCode.FT_PIN_LOCK;
			break;
		}
		case 0x00000005: 
		case 0x00000004:
		{
			ret = FTUserErrCode.FT_PASSWORD_WRONG;
			break;
		}
		case 0x00000006: 
		case 0x00000007: 
		{
			ret = FTUserErrCode.FT_PASSWORD_INVALID_LENGTH;
			break;
		}
		case 0x00000002: {
			ret = FTUserErrCode.FT_OPERATION_FAILED;
			break;
		}
		default:
			ret = FTUserErrCode.FT_OTHER_ERROR;
			break;
		}
		
		return ret;
		
	}

	/**
	 * Detail 5 maps to FT_SUCCESS, so 0x80000005 reports success; details 4 and 0x11 to 0x13 all
	 * give FT_NO_DEVICE.
	 */
	private FTUserErrCode mapMidFunctionError(int errCode) {
		FTUserErrCode ret = FTUserErrCode.FT_SUCCESS;
		int val = errCode & 0x0000FFFF;

		switch (val) {
		case 0x0001: {
			ret = FTUserErrCode.FT_OPERATION_FAILED;
			break;
		}
		case 0x0005: {
			ret = FTUserErrCode.FT_SUCCESS;
			break;
		}
		case 0x0008: {
			ret = FTUserErrCode.FT_ENERGY_LOW;
			break;
		}
		case 0x0004: {
			ret = FTUserErrCode.FT_NO_DEVICE;
			break;
		}
		case 0x0009: 
		case 0x000A: 
		{
			ret = FTUserErrCode.FT_NO_CERT;
			break;
		}
		case 0x0002: 
		case 0x0003: 
		case 0x0006: 
		case 0x0007: 
		{
			ret = FTUserErrCode.FT_INVALID_PARAMETER;
			break;
		}
		case 0x0011: 
		case 0x0012: 
		case 0x0013: 
		{
			ret = FTUserErrCode.FT_NO_DEVICE;
			break;
		}
		case 0x0021: 
		case 0x0022: 
		case 0x0023: 
		case 0x0024:
		case 0x0014: 
		case 0x0015: 
		case 0x0016: 
		{
			ret = FTUserErrCode.FT_OPERATION_FAILED;
			break;
		}
		default:
			ret = FTUserErrCode.FT_OTHER_ERROR;
			break;
		}
		
		return ret;

	}

	/*
	 * Maps card status words in the range 0x6000 to 0x6FFF.
	 */
	private FTUserErrCode mapCosErrorCode(int errCode) {
		// status words 0x63Cx
		if ((errCode & 0x0000FFF0) == 0x000063C0) {
			// The low nibble is checked: exactly 0x63C0 gives FT_PIN_LOCK, while 0x63C1 to 0x63CF
			// give FT_PASSWORD_INVALID.
			if (errCode == 0x000063C0) {
				return FTUserErrCode.FT_PIN_LOCK;
			}
			return FTUserErrCode.FT_PASSWORD_INVALID;
		}
		// Any 0x6Cxx word gives FT_COMM_ERROR before the switch is consulted.
		if ((errCode & 0x0000FF00) == 0x00006C00) {
			return FTUserErrCode.FT_COMM_ERROR;
		}
		
		// The switch compares the whole int, which works because the caller passes only values
		// below 0x10000; a listed word such as 0x6A82 gives FT_OPERATION_FAILED.
		switch (errCode) {
		case 0x00006782:
		case 0x00006783:
		case 0x00006784:
		case 0x00006785:
		{
			return FTUserErrCode.FT_PASSWORD_INVALID_LENGTH;
		}
		case 0x00006980:
		{
			return FTUserErrCode.FT_NO_CERT;
		}
		case 0x00006983:
		case 0x00006F87:
		{
			return FTUserErrCode.FT_PIN_LOCK;
		}
		case 0x00006A80:
		{
			return FTUserErrCode.FT_INVALID_PARAMETER;
		}
		case 0x00006F85:
		{
			return FTUserErrCode.FT_PASSWORD_TOO_SIMPLE;
		}
		case 0x00006F82:
		{
			return FTUserErrCode.FT_SIGN_ALG_ERROR;
		}
		case 0x00006982:
		case 0x00006985:
		case 0x00006A81:
		case 0x00006A82:
		case 0x00006F84:
		case 0x00006F86:
		case 0x00006283:
		case 0x00006A84:
		case 0x00006A88:
		case 0x00006B00:
		case 0x00006F00:
		{
			return FTUserErrCode.FT_OPERATION_FAILED;
		}
		case 0x00006981:
		case 0x00006984:
		case 0x00006581:
		case 0x00006700:
		case 0x00006988:
		case 0x00006A86:
		case 0x00006D00:
		case 0x00006E00:
		{
			return FTUserErrCode.FT_COMM_ERROR;
		}
		default:
			return FTUserErrCode.FT_OTHER_ERROR;
		}
	}
}
