package net.belrerix.pki.crypto.aidl.impl.bean;

/**
 * 公共响应Bean，序列化为 {code, msg, data}；code 为 0 表示成功
 *
 */
public class BaseResponse<T> {
	int code;
	String msg;
	T data;

	public BaseResponse() {
		super();
	}

	/**
	 * A successful response carrying data.
	 */
	public BaseResponse(T data) {
		this(0, "成功");
		this.data = data;
	}

	public BaseResponse(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public T getData() {
		return data;
	}
}
