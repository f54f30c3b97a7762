/*
 * Holds a final type code and a byte array, both set by the constructor.
 */
package net.belrerix.pki;

/**
 * 证书吊销列表中的用户证书信息
 */
public final class RevokeInfo3 {

	private final int type;
	private final byte[] data;

	public RevokeInfo3(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

}
