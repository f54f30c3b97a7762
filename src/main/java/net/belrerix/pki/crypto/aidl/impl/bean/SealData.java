/*
 * Plain mutable holder pairing a seal name with hex-encoded seal data; both fields start null and
 * change only through the setters.
 */
package net.belrerix.pki.crypto.aidl.impl.bean;

/**
 * 印章名称及印章数据返回结果
 * 
 */
public class SealData {
	/**
	 * 印章名称
	 */
	private String sealName;
	/**
	 * hex格式印章数据
	 */
	private String hexData;

	public String getHexData() {
		return hexData;
	}

	public String getSealName() {
		return sealName;
	}

	public void setHexData(String hexData) {
		this.hexData = hexData;
	}

	public void setSealName(String sealName) {
		this.sealName = sealName;
	}
}
