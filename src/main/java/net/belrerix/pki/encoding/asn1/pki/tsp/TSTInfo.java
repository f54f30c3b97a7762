package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.math.BigInteger;
import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Boolean;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.PkiException;

/**
 * 时间戳信息TSTInfo,详见RFC3161
 */
public final class TSTInfo {
	/**
	 * 版本1
	 */
	public final static int V1 = 1;
	
	private static final SequenceType type = 
		(SequenceType)ASN1TypeManager.getInstance().get("TSTInfo");
	
	private Sequence seq;
	
	/**
	 * 创建TSTInfo
	 * @param version 版本,由于目前只定义了V1版,因此该参数目前只能传TSTInfo.V1<br />
	 * V1,v1(1)
	 * @param policy TSA策略OID
	 * @param messageImprint 要签名数据的HASH封装对象
	 * @param serialNumber 签发的证书序列号
	 * @param genTime 签发时间,未经时区转换
	 * @param accuracy 本次签发精度误差
	 * @param ordering 签发的序列号有无顺序性,true表示从小到大顺序,此项完全可以存提前申请的一堆证书,如果不想设置传false
	 * @param nonce 随机数,如果设置,必须和请求中的随机数一致.一般都设置,防止重放攻击
	 * @param tsaName TSA名称,如果设置必须为GeneralName.TAG_DN_NAME类型,如果不想设置传null
	 * @param exts 扩展名,如果不想设置传null
	 * @throws PkiException
	 */
	public TSTInfo(int version, String policy, MessageImprint messageImprint, byte[] serialNumber,
			Date genTime, Accuracy accuracy, boolean ordering, byte[] nonce, GeneralName tsaName,
			Extensions exts) throws PkiException {
		this(version, policy, messageImprint, serialNumber, new GeneralizedTime(genTime), accuracy, ordering, nonce, tsaName, exts);
	}
	
	/**
	 * 创建TSTInfo
	 * @param version 版本,由于目前只定义了V1版,因此该参数目前只能传TSTInfo.V1<br />
	 * V1,v1(1)
	 * @param policy TSA策略OID
	 * @param messageImprint 要签名数据的HASH封装对象
	 * @param serialNumber 签发的证书序列号
	 * @param genTime 签发时间,未经时区转换
	 * @param accuracy 本次签发精度误差
	 * @param ordering 签发的序列号有无顺序性,true表示从小到大顺序,此项完全可以存提前申请的一堆证书,如果不想设置传false
	 * @param nonce 随机数,如果设置,必须和请求中的随机数一致.一般都设置,防止重放攻击
	 * @param tsaName TSA名称,如果设置必须为GeneralName.TAG_DN_NAME类型,如果不想设置传null
	 * @param exts 扩展名,如果不想设置传null
	 * @throws PkiException
	 */
	public TSTInfo(int version, String policy, MessageImprint messageImprint, byte[] serialNumber,
			GeneralizedTime genTime, Accuracy accuracy, boolean ordering, byte[] nonce, GeneralName tsaName,
			Extensions exts) throws PkiException {
		// These four fields are required. version is not checked, and accuracy, nonce, tsaName and
		// exts may be null.
		if(policy == null)
			throw new PkiException("policy is null");
		if(messageImprint == null)
			throw new PkiException("messageImprint is null");
		if(serialNumber == null)
			throw new PkiException("serialNumber is null");
		if(genTime == null)
			throw new PkiException("genTime is null");
		// version, policy, messageImprint, serialNumber and genTime must stay first and in this
		// order. The getters read them by index 0 to 4.
		seq = new Sequence(type);
		seq.add(new Integer(version));
		seq.add(new ObjectIdentifier(policy));
		seq.add(messageImprint.getASN1Object());
		// The bytes are read as big-endian two's complement, so {0xFF} becomes -1. A zero-length
		// array makes BigInteger throw.
		seq.add(new Integer(new BigInteger(serialNumber)));
		seq.add(genTime);
		if(accuracy != null)
			seq.add(accuracy.getASN1Object());
		// false is left out. isOrdering reads an absent field as false.
		if(ordering)
			seq.add(Boolean.True);
		// Same two's complement reading. getNonce returns the minimal form, so {0x00, 0x05} reads
		// back as {0x05}.
		if(nonce != null)
			seq.add(new Integer(new BigInteger(nonce)));
		if(tsaName != null)
			seq.add(new TaggedValue(ASN1Object.Context, 0, false, tsaName.getASN1Object()));
		if(exts != null)
			seq.add(new TaggedValue(ASN1Object.Context, 1, true, exts.getASN1Object()));
	}
	
	public TSTInfo(Sequence seq) throws PkiException {
		if(!type.match(seq))
			throw new PkiException("not TSTInfo");
		this.seq = seq;
	}
	
	public TSTInfo(byte[] data) throws PkiException {
		this(data, 0, data.length);
	}
	
	public TSTInfo(byte[] data, int offset, int length) throws PkiException {
		ASN1Object o = ASN1Object.decode(data, offset, length, type);
		// A null decode result is reported as "not TSTInfo" rather than failing later on the cast.
		if(o == null)
			throw new PkiException("not TSTInfo");
		seq = (Sequence)o;
	}
	
	/**
	 * DER编码解析成TSTInfo
	 * @param data DER编码
	 * @return TSTInfo对象
	 * @throws PkiException
	 */
	public static TSTInfo decode(byte[] data) throws PkiException {
		return new TSTInfo(data);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
	/**
	 * DER编码
	 * @return DER编码数据
	 * @throws ASN1Exception
	 */
	public byte[] derEncode() throws ASN1Exception {
		return seq.encode();
	}
	
	public Sequence getASN1Object() {
		return seq;
	}
	
	/**
	 * 获取时间误差信息
	 * @return 时间误差信息,如果存在
	 * @throws PkiException 
	 */
	public Accuracy getAccuracy() throws PkiException {
		ASN1Object o = seq.get("accuracy");
		if(o == null)
			return null;
		return new Accuracy((Sequence)o);
	}
	
	/**
	 * 获取扩展名信息
	 * @return 扩展名信息,如果存在
	 * @throws PkiException 
	 */
	public Extensions getExtensions() throws PkiException {
		ASN1Object o = seq.get("extensions");
		if(o == null)
			return null;
		// The extensions are stored inside tag [1]. The inner SequenceOf is what Extensions takes.
		SequenceOf so = (SequenceOf)((TaggedValue)o).getInnerValue();
		return new Extensions(so);
	}
	
	/**
	 * 获取HASH封装信息
	 * @return HASH封装信息
	 * @throws PkiException 
	 */
	public MessageImprint getMessageImprint() throws PkiException {
		return new MessageImprint((Sequence)seq.get(2));
	}
	
	/**
	 * 获取随机数
	 * @return 随机数,如果存在
	 */
	public byte[] getNonce() {
		ASN1Object o = seq.get("nonce");
		if(o == null)
			return null;
		// Returned in BigInteger.toByteArray form, which may differ from the bytes passed to the
		// constructor, as in {0x00, 0x05} becoming {0x05}.
		return ((Integer)o).getValue().toByteArray();
	}
	
	/**
	 * 获取时间戳策略OID
	 * @return 时间戳策略OID
	 */
	public String getPolicy() {
		ObjectIdentifier oi = (ObjectIdentifier)seq.get(1);
		return oi.getString();
	}
	
	/**
	 * 获取证书序列号
	 * @return 证书序列号
	 */
	public byte[] getSerialNumber() {
		Integer i = (Integer) seq.get(3);
		// Minimal two's complement form, as with getNonce.
		return i.getValue().toByteArray();
	}
	
	/**
	 * 获取签发时间
	 * @return 签发时间
	 * @throws ASN1Exception
	 */
	public Date getTime() throws ASN1Exception {
		GeneralizedTime gt = (GeneralizedTime) seq.get(4);
		return gt.getTime();
	}
	
	/**
	 * 获取TSA名称
	 * @return TSA名称
	 * @throws PkiException
	 */
	public GeneralName getTsa() throws PkiException {
		ASN1Object o = seq.get("tsa");
		if(o == null)
			return null;
		// The [0] wrapper holds the tagged GeneralName choice, which GeneralName is built from.
		TaggedValue tv = (TaggedValue) ((TaggedValue)o).getInnerValue();
		return new GeneralName(tv);
	}
	
	/**
	 * 获取版本号：<br />
	 * V1,v1(1)<br />
	 * @return 版本信息
	 * @throws PkiException 
	 */
	public int getVersion() throws PkiException {
		return ((Integer)seq.get(0)).getIntegerValue();
	}
	
	/**
	 * 获取签发序列号有无顺序性,true表示从小到大顺序,此项完全可以存提前申请的一堆证书
	 * @return 签发的序列号有无顺序性,true表示从小到大顺序,此项完全可以存提前申请的一堆证书
	 */
	public boolean isOrdering() {
		ASN1Object o = seq.get("ordering");
		if(o == null)
			return false;
		return ((Boolean)o).isTrue();
	}
}
