package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.PkiException;

/**
 * <p> CRLDistributionPoints
</p>
 */
public final class CRLDistributionPointsExtension extends ExtensionObject{
	/**
	 * ASN1类型
	 */
	private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance().get("CRLDistributionPoints");
	/**
	 * CRLDistributionPoints
	 */
	private SequenceOf seqOf;
	/**
	 * 生成一个CRLDistributionPoints
	 */
	public CRLDistributionPointsExtension() {
		// Starts with no points. getASN1Object refuses to encode it until at least one point is
		// added.
		this.seqOf = new SequenceOf(type);
	}
	/**
	 * 从编码解析
	 * @param der CRLDistributionPoints的DER编码
	 * @throws ASN1Exception
	 */
	private CRLDistributionPointsExtension(byte[] der) throws ASN1Exception {
		// Fails with ASN1Exception if the bytes do not decode as the CRLDistributionPoints type.
		this.seqOf = (SequenceOf)ASN1Object.decode(der, type);
	}
	/**
	 * 从编码解析
	 * @param der CRLDistributionPoints编码
	 * @return CRLDistributionPoints
	 * @throws ASN1Exception
	 */
	public static CRLDistributionPointsExtension decode(byte[] der) throws ASN1Exception {
		return new CRLDistributionPointsExtension(der);
	}
	/**
	 * 获取ASN1类型
	 * @return ASN1类型
	 */
	public static SequenceOfType getASN1Type() {
		return type;
	}
	/**
	 * 添加一个点
	 * @param dp 点
	 * @throws ASN1Exception
	 */
	public void add(DistributionPoint dp) throws ASN1Exception {
		// Stores the point's ASN.1 object, so later reads build a new DistributionPoint around it.
		this.seqOf.add(dp.getASN1Object());
	}
	/**
	 * 获取指定点
	 * @param index 点索引
	 * @return 点
	 * @throws PkiException
	 */
	public DistributionPoint get(int index) throws PkiException {
		ASN1Object object = this.seqOf.get(index);
		// No element at the index gives null rather than an exception.
		if(object == null) {
			return null;
		}
		return new DistributionPoint((Sequence)object);
	}
	/* (非 Javadoc)
	 * @see net.belrerix.pki.encoding.asn1.pki.ExtensionObject#getASN1Object()
	 */
	@Override
	public ASN1Object getASN1Object() throws PkiException {
		// An empty list is never returned as the extension value; at least one distribution point
		// is required.
		if(this.size() == 0) {
			throw new PkiException("not CRLDistributionPointsExtension");
		}
		return this.seqOf;
	}
	/**
	 * 获取点的数量
	 * @return 点的数量
	 */
	public int size() {
		return this.seqOf.size();
	}
}
