/*
 * Plain result holder pairing a numeric error code with its description text.
 */
package net.belrerix.pki.keyx.bean.wxpay;

public class WXPayResult {

	/**
	 * 错误码。
	 */
	public int errCode;

	/**
	 * 错误描述。
	 */
	public String errStr;

}
