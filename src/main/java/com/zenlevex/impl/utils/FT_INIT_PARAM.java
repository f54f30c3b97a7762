/*
 * Carries module start-up settings for FTNativeAPI.FT_ModInitialize: a communication type, cache
 * and log directories and an optional callback. The directory getters return default-charset
 * bytes, or null when the path was null.
 */
package com.zenlevex.impl.utils;

public class FT_INIT_PARAM {

	public interface OnCallBack {
		int callBack(int value);
	}

	private int commType;
	private String cacheDir;
	private String logDir;
	private OnCallBack onCallBack;

	public FT_INIT_PARAM(int commType, String cacheDir, String logDir,
			OnCallBack onCallBack) {
		super();
		this.commType = commType;
		this.cacheDir = cacheDir;
		this.logDir = logDir;
		this.onCallBack = onCallBack;
	}

	/**
	 * Returns 0 when no callback was supplied, otherwise whatever the callback returns.
	 */
	public int funcCallBack(int value) {
		int ret = 0;

		if (onCallBack != null) {
			ret = onCallBack.callBack(value);
		}

		return ret;
	}

	public byte[] getCacheDir() {
		byte[] ret = null;

		if (cacheDir != null) {
			ret = cacheDir.getBytes();
		}

		return ret;
	}

	public int getCommType() {
		return commType;
	}

	public byte[] getLogDir() {
		byte[] ret = null;

		if (logDir != null) {
			ret = logDir.getBytes();
		}

		return ret;
	}

}
