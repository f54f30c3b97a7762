/*
 * Models the RFC 3161 PKIStatusInfo: a status integer, an optional free-text string and optional
 * failure bits. Each constructor wraps the sequence in an ASN1Data named for the type. The getters
 * look fields up by name and return null for absent optional parts.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.PKIFreeText;
import net.belrerix.pki.PkiException;

/**
 * 时间戳-返回状态,详见RFC3161
 */
public final class PKIStatusInfo {
	/**
	 * Values that getStatus may return; HttpGetTimeStamp accepts only GRANTED and GRANTEDWITHMODS.
	 */
	public final static int GRANTED = 0;
	public final static int GRANTEDWITHMODS = 1;
	public final static int REJECTION = 2;
	public final static int WAITING = 3;
	public final static int REVOCATION_WARNING = 4;
	public final static int REVOCATION_NOTIFICATION = 5;
	
	private static final SequenceType type = 
		(SequenceType)ASN1TypeManager.getInstance().get("PKIStatusInfo");
	
	private ASN1Data data;
	
	/**
	 * 生成返回状态
	 * @param status 状态清单如下:<br />
	 * 0,请求成功<br />
     * 1,请求带修改<br />
     * 2,请求被拒绝<br />
     * 3,请求等待<br />
     * 4,撤消告警<br />
     * 5,撤消公告<br />
     * 
	 * @param statusText 返回状态描述
	 * @param failInfo 返回状态失败原因
	 * @throws ASN1Exception
	 */
	public PKIStatusInfo(int status, PKIFreeText statusText, BitString failInfo) throws ASN1Exception {
		// Elements are added in schema order (status, statusText, failInfo), and each null
		// optional is simply omitted.
		Sequence seq = new Sequence(type);
		seq.add(new Integer(status));
		if(statusText != null)
			seq.add(statusText.getASN1Object());
		if(failInfo != null)
			seq.add(failInfo);
		data = new ASN1Data("PKIStatusInfo", seq);
	}
	
	/**
	 * 生成返回状态
	 * @param seq 返回状态ASN1 Sequence
	 * @throws PkiException
	 */
	public PKIStatusInfo(Sequence seq) throws PkiException {
		// The sequence is checked against the schema before it is wrapped, so later field lookups
		// rely on that shape.
		if(!type.match(seq))
			throw new PkiException("not PKIStatusInfo");
		data = new ASN1Data("PKIStatusInfo", seq);
	}
	
	private PKIStatusInfo(byte[] data) throws ASN1Exception {
		Sequence seq = (Sequence)ASN1Object.decode(data, type);
		this.data = new ASN1Data("PKIStatusInfo", seq);
	}
	
	/**
	 * DER编码解析成返回状态
	 * @param data DER编码
	 * @return 返回状态
	 * @throws ASN1Exception
	 */
	public static PKIStatusInfo decode(byte[] data) throws ASN1Exception {
		return new PKIStatusInfo(data);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
	public Sequence getASN1Object() {
		return (Sequence)data.getValue();
	}
	
	public BitString getFailInfo() {
		ASN1Object o = data.getValue("failInfo");
		if(o == null)
			return null;
		return (BitString)o;
	}
	
	public int getStatus() throws PkiException {
		// Status is mandatory, so there is no null check before the cast, unlike the optional
		// fields below.
		return ((Integer)data.getValue("status")).getIntegerValue();
	}
	
	public PKIFreeText getStatusString() throws PkiException {
		// The statusString field is a SequenceOf of text, wrapped into PKIFreeText; a missing
		// field returns null.
		ASN1Object o = data.getValue("statusString");
		if(o == null)
			return null;
		return new PKIFreeText((SequenceOf)o);
	}
}
