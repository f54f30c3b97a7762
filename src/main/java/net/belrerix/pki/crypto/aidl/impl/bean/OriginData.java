/*
 * Plain mutable pair of a base64 certificate string and a hex data string; the two-argument
 * constructor stores both through the setters, and nothing here checks either format.
 */
package net.belrerix.pki.crypto.aidl.impl.bean;

/**
 * 明文密文Bean
 * 
 *
 */
public class OriginData {
	// b64格式用户证书
	String b64Cert;
	// 待解密或签名数据，hex格式
	String origin;

	public OriginData() {
		super();
	}

	public OriginData(String b64Cert, String origin) {
		setB64Cert(b64Cert);
		setOrigin(origin);
	}

	public String getB64Cert() {
		return b64Cert;
	}

	public String getOrigin() {
		return origin;
	}

	public void setB64Cert(String b64Cert) {
		this.b64Cert = b64Cert;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}
}
