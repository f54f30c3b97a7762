/*
 * Declares the JNI entry points of the native token library and loads that library. Apart from
 * FT_VerifyPkcs7Pack, which returns a boolean, each native method returns an int and hands results
 * back through caller-supplied byte arrays and FT_Integer holders. init must succeed before any
 * native method is called, or that call throws UnsatisfiedLinkError.
 */
package com.zenlevex.impl.ftnative;

import android.content.Context;
import android.widget.Toast;

import com.zenlevex.impl.utils.FT_CERTINFO;
import com.zenlevex.impl.utils.FT_CERTINFO_LIST;
import com.zenlevex.impl.utils.FT_INIT_PARAM;
import com.zenlevex.impl.utils.FT_TOKEN_INFO;
import com.zenlevex.util.LogConfig;

import java.io.File;

public class FTNativeAPI {

	public native int FT_SetLanguageType(int reqLanguageType);

	public native int FT_GetLanguageType(FT_Integer languageType);

	public native int FT_SetScreenState(int state);

	public native int FT_GetScreenState(FT_Integer state);

	public native int FT_ModInitialize(FT_INIT_PARAM initParam);

	public native int FT_ModFinalize();

	public native int FT_GetErrCode();

	public native int FT_SetCharset(int charset);

	public native int FT_GetCharset(FT_Integer charset);

	public native int FT_GetPowerState();

	public native int FT_GetTokenInfo(FT_TOKEN_INFO tokenInfo);

	public native int FT_VerifyPIN(int flag, byte[] pin, boolean isChangePIN, FT_Integer rtnPINRetryNum);

	public native int FT_ChangePIN(int flag, byte[] oldPin, byte[] newPin, boolean isChangePIN, FT_Integer rtnPINRetryNum);


	public native int FT_EnumCertificate(FT_CERTINFO_LIST certInfoList);

	public native int FT_GetSignature(FT_CERTINFO cert, int alg, byte[] input, byte[] output, FT_Integer outputLen);

	public native int FT_VerifySignature(FT_CERTINFO cert, int alg, byte[] input, byte[] signature);

	public native int FT_GetCertificate(FT_CERTINFO cert, byte[] rtnCert, FT_Integer rtnCertLen);

	public native int FT_Pkcs7Pack(int flag, byte[] data, byte[] signature, byte[] certificate, byte[] pkcs7, FT_Integer rtnPkcs7Len);

	public native boolean FT_VerifyPkcs7Pack(byte[] data, byte[] pkcs7);

	public native int FT_EncData(FT_CERTINFO certInfo, int alg, byte[] input, byte[] output, FT_Integer outputLen);

	public native int FT_DecData(FT_CERTINFO certInfo, int alg, byte[] input, byte[] output, FT_Integer outputLen);

	public native int FT_SendApdu(byte[] apduCmd, byte[] rtnApduResp, Integer apduRespLen);

	public native int SendPhoneNameToKey(byte[] name,int deviceNameLength);
	
	/**
	 * Static, so the load happens once per process whichever instance calls init; it stays false
	 * after a failed load, so a later init retries.
	 */
	public static boolean hasBeenLoaded=false;
	
	public void init(Context context)
	{	
		// With logging enabled the library BTKeyApi is loaded from the app's standard library
		// path, and hasBeenLoaded is left untouched.
		if (LogConfig.logEnabled) {
			System.loadLibrary("BTKeyApi");
			return;
		}
		if(!hasBeenLoaded)
		{
			// getDir creates the private ftlib directory if needed; the shared object must already
			// be there under the name libft_mobileNDK.so for System.load to succeed.
			File file=context.getDir("ftlib",Context.MODE_PRIVATE);
			String path=file.getAbsolutePath();
			try {
				System.load(path+File.separator+"libft_mobileNDK.so");
				hasBeenLoaded=true;
			} catch (Exception | UnsatisfiedLinkError e) {
				hasBeenLoaded=false;
				// Showing the Toast requires the calling thread to have a Looper, such as the main
				// thread.
				Toast.makeText(context, "libraries file could not found!", Toast.LENGTH_SHORT).show();
				System.out.println("libraries file could not found!");
			}
		}
	}
}
