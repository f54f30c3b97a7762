/*
 * Wraps the ASN.1 sequence that pairs a digest algorithm with exactly one of a signature
 * algorithm, tagged 1, or a MAC algorithm, tagged 2. Instances come from an existing Sequence,
 * from decoded bytes, or from the two factories. Every one of these paths rejects a sequence with
 * neither or both tagged algorithms. The getters read elements by name from the wrapped sequence
 * and unwrap the tag to rebuild an AlgorithmIdentifier.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * 
 * 类名：CMSAlgorithmProtection
 * 实现功能：CMSAlgorithmProtection类，实现CMSAlgorithmProtection相关方法。
 */
public final class CMSAlgorithmProtection {
	// CMSAlgorithmProtection的ASN.1类型
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("CMSAlgorithmProtection");
	// Sequence类实例对象
	private Sequence seq;
	
	/**
	 * CMSAlgorithmProtection的构造方法。
	 * @param sequence	Sequence类实例对象。
	 * @throws PkiException
	 */
	public CMSAlgorithmProtection(Sequence sequence) throws PkiException {
		// Sizes include the digest algorithm: 1 means no tagged algorithm and 3 means both, so
		// only a size of 2 is accepted.
		if (!type.match(sequence))
			throw new PkiException("not CMSAlgorithmProtection");
		if (sequence.size() == 1)
			throw new PkiException("no signatureAlgorithm and macAlgorithm");
		if (sequence.size() == 3)
			throw new PkiException("has signatureAlgorithm and macAlgorithm");
		this.seq = sequence;
	}
	
	/**
	 * CMSAlgorithmProtection的构造方法（有参构造）。
	 * @param digestAlg		(认证)摘要算法。
	 * @param signature		签名算法。
	 * @param mac			认证算法。
	 */
	private CMSAlgorithmProtection(AlgorithmIdentifier digestAlg, AlgorithmIdentifier signature, AlgorithmIdentifier mac) throws PkiException {
		// Exactly one of signature and mac must be given; each factory passes null for the other
		// one.
		if (signature == null && mac == null)
			throw new PkiException("no signatureAlgorithm and macAlgorithm");
		if (signature != null && mac != null)
			throw new PkiException("has signatureAlgorithm and macAlgorithm");
		this.seq = new Sequence(type);
		// The digest algorithm is always the first element; digestAlg must be non-null because it
		// is dereferenced here.
		this.seq.add(digestAlg.getASN1Object());
		// 128：上下文相关(context-specific)标签类
		if (signature != null)
			this.seq.add(new TaggedValue(ASN1Object.Context, 1, true, signature.getASN1Object()));
		if (mac != null)
			this.seq.add(new TaggedValue(ASN1Object.Context, 2, true, mac.getASN1Object()));
	}
	
	/**
	 * CMSAlgorithmProtection的构造方法。
	 * @param buf	字节数组。
	 * @throws PkiException
	 */
	private CMSAlgorithmProtection(byte[] buf) throws PkiException {
		// Decodes against the shared type, then applies the same size rule as the Sequence
		// constructor.
		this.seq = (Sequence)ASN1Object.decode(buf, type);
		if (this.seq.size() == 1)
			throw new PkiException("no signatureAlgorithm and macAlgorithm");
		if (this.seq.size() == 3)
			throw new PkiException("has signatureAlgorithm and macAlgorithm");
	}
	
	/**
	 * decode方法：对编码进行解码。
	 * @param buf	字节数组。
	 * @return		CMSAlgorithmProtection类实例对象。
	 * @throws PkiException
	 */
	public static CMSAlgorithmProtection decode(byte[] buf) throws PkiException {
		return new CMSAlgorithmProtection(buf);
	}
	
	/**
	 * getASN1Type方法：获取ASN.1类型。
	 * @return	返回类型为SequenceType。
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
	
	public static CMSAlgorithmProtection newMacAlgorithmProtection(AlgorithmIdentifier digestAlg, AlgorithmIdentifier mac) throws PkiException {
		return new CMSAlgorithmProtection(digestAlg, null, mac);
	}
	
	public static CMSAlgorithmProtection newSignAlgorithmProtection(AlgorithmIdentifier digestAlg, AlgorithmIdentifier signature) throws PkiException {
		return new CMSAlgorithmProtection(digestAlg, signature, null);
	}
	
	/**
	 * getASN1Object方法：获取Sequence类的实例对象。
	 * @return	返回类型为ASN1Object。
	 */
	public ASN1Object getASN1Object() {
		return this.seq;
	}
	
	/**
	 * getDigestAlgorithm方法：获取摘要算法标识信息(AlgorithmIdentifier类)。
	 * @return	返回类型为AlgorithmIdentifier。
	 */
	public AlgorithmIdentifier getDigestAlgorithm() {
		Sequence s = (Sequence)this.seq.get("digestAlgorithm");
		return new AlgorithmIdentifier(s);
	}
	
	/**
	 * getMacAlgorithm方法；获取认证算法标识信息(AlgorithmIdentifier类)。
	 * @return	返回类型为AlgorithmIdentifier。
	 */
	public AlgorithmIdentifier getMacAlgorithm() {
		TaggedValue tv = (TaggedValue)this.seq.get("macAlgorithm");
		// Null for an instance built for signature protection, which has no element tagged 2.
		if (tv == null)
			return null;
		return new AlgorithmIdentifier((Sequence)tv.getInnerValue());
	}
	
	/**
	 * getSignatureAlgorithm方法；获取签名算法标识信息(AlgorithmIdentifier类)。
	 * @return	返回类型为AlgorithmIdentifier。
	 */
	public AlgorithmIdentifier getSignatureAlgorithm() {
		TaggedValue tv = (TaggedValue)this.seq.get("signatureAlgorithm");
		// Null for an instance built for MAC protection, which has no element tagged 1.
		if (tv == null)
			return null;
		return new AlgorithmIdentifier((Sequence)tv.getInnerValue());
	}
}
