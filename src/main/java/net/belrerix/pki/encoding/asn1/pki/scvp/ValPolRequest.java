/*
 * Wraps the two-field validation policy request: a version integer at index 0 and a nonce octet
 * string at index 1. An instance is built from those two values, adopted from a node that passes
 * the schema check, or decoded from DER. The getters read the fields by position.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 验证策略请求.
 */
public final class ValPolRequest
{
	/**
	 * 对象标识符: 1.2.840.113549.1.9.16.1.12
	 */
	public static final String OID = "1.2.840.113549.1.9.16.1.12";

	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance()
			.get("SCVPValPolRequest");

	private Sequence seq;

	public ValPolRequest(int vpRequestVersion, byte[] requestNonce)
	{
		// The arguments are not checked here. The version must be added before the nonce, because
		// the getters read index 0 and index 1.
		seq = new Sequence(type);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(vpRequestVersion));
		seq.add(new OctetString(requestNonce));
	}

	public ValPolRequest(Sequence seq) throws PkiException
	{
		if (!type.match(seq))
			throw new PkiException("not ValPolRequest");

		this.seq = seq;
	}

	/**
	 * 从指定的DER编码创建ValPolRequest对象
	 * @param derEncode DER编码的ValPolRequest节点
	 * @throws ASN1Exception 编码不是正确的 ASN.1结构时抛出此异常
	 */
	private ValPolRequest(byte[] derEncode) throws ASN1Exception
	{
		// Decoding against the schema type is the only check on this path, and malformed input is
		// reported as an ASN1Exception.
		seq = (Sequence)ASN1Object.decode(derEncode, type);
	}

	/**
	 * 从指定的DER编码创建一个ValPolRequest对象
	 * @param derEncode DER编码的ValPolRequest节点
	 * @return 创建的ValPolRequest对象
	 * @throws ASN1Exception 编码不是正确的 ASN.1结构时抛出此异常
	 */
	public static ValPolRequest decode(byte[] derEncode) throws ASN1Exception
	{
		return new ValPolRequest(derEncode);
	}

	/**
	 * 获得ASN.1结构的SCVPValPolRequest
	 * @return
	 */
	public static SequenceType getASN1Type()
	{
		return type;
	}

	public Sequence getASN1Object()
	{
		return seq;
	}

	/**
	 * 获得请求的随机数
	 * @return
	 */
	public byte[] getRequestNonce()
	{
		OctetString os = (OctetString)seq.get(1);
		return os.getValue();
	}

	/**
	 * 获得验证策略请求版本号
	 * @return
	 */
	public int getVpRequestVersion() throws PkiException
	{
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getIntegerValue();
	}
}
