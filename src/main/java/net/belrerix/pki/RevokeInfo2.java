/*
 * Pairs a revocation date with an int. getIndex returns the value the constructor received as
 * reason.
 */
package net.belrerix.pki;

import java.util.Date;

/**
 * 证书吊销列表中的用户证书信息，包括吊销时间和索引
 */
public final class RevokeInfo2 {

	private Date date = null;
	private int reason = -1;

	public RevokeInfo2(Date date, int reason) {
		this.date = date;
		this.reason = reason;
	}

	/**
	 * 返回证书吊销时间。
	 * 
	 * @return 证书吊销时间。
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * 返回索引。
	 * 
	 * @return 索引。
	 */
	public int getIndex() {
		return reason;
	}

}
