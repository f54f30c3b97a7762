/*
 * Response whose payload is a single string; each constructor hands its arguments directly to the
 * matching BaseResponse constructor.
 */
package net.belrerix.pki.crypto.aidl.impl.bean;

/**
 * 公共结果Bean
 * 
 * 
 */
public class StringResponse extends BaseResponse<String> {
	public StringResponse(int code, String message) {
		super(code, message);
	}

	public StringResponse(String data) {
		super(data);
	}

	public StringResponse() {
		super();
	}
}
