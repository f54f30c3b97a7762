/*
 * Holds a type code and its bytes as given; no accessors are declared.
 */
package net.belrerix.pki;

/**
 * 证书撤销信息的来源（类型及其编码，如1为CRL的DER编码），由本地方法创建；与RevokeInfo3同形。
 */
public final class RevokeInfoSource {

	private final int type;
	private final byte[] data;

	public RevokeInfoSource(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

}
