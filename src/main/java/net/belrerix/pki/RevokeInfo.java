/*
 * Immutable pair of revocation time and reason code; the Date object is stored and returned as
 * given, without copying.
 */
package net.belrerix.pki;

import java.util.Date;

/**
 * 证书撤销信息：撤销时间和撤销原因
 */
public final class RevokeInfo {

	private final Date revokeTime;
	private final int revokeReason;

	public RevokeInfo(Date revokeTime, int revokeReason) {
		this.revokeTime = revokeTime;
		this.revokeReason = revokeReason;
	}

	/**
	 * @return 撤销时间，未撤销时为null
	 */
	public Date getRevokeTime() {
		return revokeTime;
	}

	public int getRevokeReason() {
		return revokeReason;
	}
}
