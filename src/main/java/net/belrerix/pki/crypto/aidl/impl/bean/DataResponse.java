/*
 * Typed response whose payload is an OriginData; each constructor forwards its arguments unchanged
 * to the matching BaseResponse constructor.
 */
package net.belrerix.pki.crypto.aidl.impl.bean;

/**
 * 密钥密文响应Bean
 * 
 *
 */
public class DataResponse extends BaseResponse<OriginData> {
	public DataResponse(int code, String message) {
		super(code, message);
	}

	public DataResponse(OriginData data) {
		super(data);
	}

	public DataResponse() {
		super();
	}
}
