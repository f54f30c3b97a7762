package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

/**
 * 
POPOSigningKeyInput ::= SEQUENCE {
          authInfo             CHOICE {
			sender             [0] GeneralName,
			-- used only if an authenticated identity has been
			-- established for the sender (e.g., a DN from a
			-- previously-issued and currently-valid certificate)
			publicKeyMAC       PKMACValue },
			-- used if no authenticated GeneralName currently exists for
			-- the sender; publicKeyMAC contains a password-based MAC
			-- on the DER-encoded value of publicKey
          publicKey            SubjectPublicKeyInfo
}  -- from CertTemplate
 * 
 */
public final class POPOSigningKeyInput {

	/**
	 * Registry lookup by name; both validation in the Sequence constructor and decoding use it.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("POPOSigningKeyInput");
	/** 内部数据 */
	private Sequence seq;

	/**
	 * 构造POPOSigningKeyInput对象
	 * @param seq 源数据
	 * @throws PkiException 如果源数据不是POPOSigningKeyInput
	 */
	public POPOSigningKeyInput(Sequence seq) throws PkiException {
		// A successful match guarantees index 0 is authInfo and index 1 is the
		// SubjectPublicKeyInfo read by the getters.
		if(!type.match(seq)) throw new PkiException("bad POPOSigningKeyInput");
		this.seq = seq;
	}
	
	/**
	 * 构造POPOSigningKeyInput对象
	 * @param authInfo 授权信息
	 * @param publicKey 公钥信息
	 * @throws PkiException 如果authInfo或publicKey为空
	 */
	public POPOSigningKeyInput(POPOSigningKeyInputAuthInfo authInfo, SubjectPublicKeyInfo publicKey) throws PkiException {
		if(authInfo==null) throw new PkiException("authInfo is NULL");
		if(publicKey==null) throw new PkiException("publicKey is NULL");
		
		seq = new Sequence(type);
		seq.add(authInfo.getASN1Object()); // authInfo是个CHOICE类型,没有TAG
		// Order matters: getAuthInfo reads index 0 and getPublicKey index 1.
		seq.add(publicKey.getASN1Object());
	}
	
	/**
	 * 构造POPOSigningKeyInput对象
	 * @param data POPOSigningKeyInput的DER编码数据
	 */
	private POPOSigningKeyInput(byte[] data) throws ASN1Exception {
	    seq = (Sequence) ASN1Object.decode(data, type);
	}
	
	/**
	 * 将POPOSigningKeyInput的DER编码解码为POPOSigningKeyInput对象
	 * @param data POPOSigningKeyInput的DER编码数据
	 */
	public static POPOSigningKeyInput decode(byte[] data) throws ASN1Exception {
		return new POPOSigningKeyInput(data);
	}
	
	/**
	 * 获取POPOSigningKeyInput的类型
	 * @return ASN1类型
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
	
	/**
	 * 获取POPOSigningKeyInput的ASN.1对象
	 * @return ASN.1对象
	 */
	public Sequence getASN1Object() {
		return seq;
	}

	/**
	 * 获取authInfo
	 * @return AuthInfo对象
	 */
	public POPOSigningKeyInputAuthInfo getAuthInfo() throws PkiException {
		return new POPOSigningKeyInputAuthInfo(seq.get(0));
	}
	
	/**
	 * This is the key POPOSigningKey.verify uses whenever poposkInput is present.
	 */
	public SubjectPublicKeyInfo getPublicKey() throws PkiException {
		ASN1Object v = seq.get(1);
		return new SubjectPublicKeyInfo((Sequence) v);
	}

}
