/*
 * Response whose payload is a list of strings; the three constructors pass a code and message, a
 * list, or nothing straight to BaseResponse.
 */
package net.belrerix.pki.crypto.aidl.impl.bean;

import java.util.List;

/**
 * 列表结果bean
 * 
 *
 */
public class ListResponse extends BaseResponse<List<String>> {

	public ListResponse(int code, String message) {
		super(code, message);
	}

	public ListResponse(List<String> data) {
		super(data);
	}

	public ListResponse() {
		super();
	}
}
