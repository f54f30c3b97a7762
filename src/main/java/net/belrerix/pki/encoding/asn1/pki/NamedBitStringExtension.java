package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.BitStringType;

/**
 * 证书命名位扩展 <br/>
 */
public final class NamedBitStringExtension extends ExtensionObject{
	
	private BitString bitString;
	
	/**
	 * 从DER编码数据构造该对象
	 * @param der DER编码数据
	 * @throws ASN1Exception 数据非法
	 */
	private NamedBitStringExtension(byte[] der)
			throws ASN1Exception{
		// Decoded as a plain BIT STRING. Any meaning of individual bits is up to the caller.
		bitString = (BitString) ASN1Object.
				decode(der, BitStringType.getInstance());
	}
	
	/**
	 * 构造函数
	 * @param b 待设置被置位的位
	 * @throws ASN1Exception 构造失败
	 */
	public NamedBitStringExtension(boolean[] b)
			throws ASN1Exception{
		bitString = new BitString(b);
	}
	
	/**
	 * 从DER编码数据构造该对象
	 * @param der DER编码数据
	 * @return 构造的对象
	 * @throws ASN1Exception 数据非法
	 */
	static public NamedBitStringExtension decode(byte[] der)
			throws ASN1Exception {
		return new NamedBitStringExtension(der);
	}
	
	/**
	 * 获取该类型对应的ASN1类型
	 * @return 该类型对应的ASN1类型
	 */
	static public BitStringType getASN1Type(){
		// Shared BIT STRING type, with no named-bit definitions of its own.
		return BitStringType.getInstance();
	}
	
	@Override
	public ASN1Object getASN1Object() {
		return bitString;
	}

	/**
	 * 获取证书命名位扩展的位数
	 * @return 证书命名位扩展的位数
	 */
	public int getBitCount(){
		return bitString.getBitCount();
	}	
	
	/**
	 * 测试NamedBit位置位
	 * @param index 测试的位置位索引
	 * @return  是否置位 
	 */
	public boolean isSet(int index){
		// Index is a bit position within the string. getBitCount gives the number of bits.
		return bitString.isSet(index); 	
	}
}
