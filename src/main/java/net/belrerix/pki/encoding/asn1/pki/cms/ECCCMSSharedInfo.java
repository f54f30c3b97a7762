/*
 * Builds, decodes and reads the ECC-CMS-SharedInfo sequence used in ECC key agreement, keeping it
 * in an ASN1Data wrapper so that getters can reach fields by name, including dotted paths through
 * the explicit tags. Objects come from an existing sequence, from DER bytes, or from field values,
 * where suppPubInfo is either raw bytes or a key length that toBigEnding turns into four bytes.
 * buildSharedInfo takes keyInfo from the key-encryption algorithm's parameters, may unwrap the
 * ukm, and gets the KEK bit length from KeyAgreeRecipientInfo before calling the key-length
 * constructor.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
* The ASN.1 structure ECC-CMS-SharedInfo is defined in [RFC3278] as follows:<pre>
* ECC-CMS-SharedInfo  ::=   SEQUENCE {
*     keyInfo       AlgorithmIdentifier,
*     entityUInfo   [0] EXPLICIT OCTET STRING OPTIONAL,
*     suppPubInfo   [2] EXPLICIT OCTET STRING  }</pre>
*/
public final class ECCCMSSharedInfo
{
  /**ASN1类型*/
  private static final SequenceType type =
    (SequenceType)ASN1TypeManager.getInstance().get("ECC-CMS-SharedInfo");

  /**ECC-CMS-SharedInfo值和OID*/
  private ASN1Data data;

  /**
  * 通过ECC-CMS-SharedInfo的ASN.1对象构造ECCCMSSharedInfo对象
  * @param seq ECC-CMS-SharedInfo的ASN.1对象
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public ECCCMSSharedInfo(Sequence seq) throws PkiException
  {
    // A sequence that fails the type match is rejected here with an exception rather than being
    // stored.
    if (!type.match(seq))
      throw new PkiException("not ECCCMSSharedInfo");
    this.data = new ASN1Data("ECC-CMS-SharedInfo", seq);
  }

  /**
  * 由用户构造ECCCMSSharedInfo对象
  * @param algID 密钥协商算法标识
  * @param ukm MQV中或是其他密钥协商算法(含MQV)可选的userKeyingMaterial的值
  * @param keyLen 最终协商出的密钥的比特长度，即密钥协商所要派生最终密钥的比特长度和其最终密钥长度一致(密钥协商的KEK长度是256，则最终密钥长度是256)
  * @throws PkiException 如果输入无效则抛出该异常
  */
  public ECCCMSSharedInfo(AlgorithmIdentifier algID, byte[] ukm, int keyLen) throws PkiException
  {
    // Only positive lengths get through, which is the range toBigEnding expects.
    if (keyLen <= 0)
      throw new PkiException("kekLengthBits<=0");
    if (algID == null)
      throw new PkiException("keyInfo is NULL");
    Sequence seq = new Sequence(type);

    // Elements are added in the definition's order, keyInfo, then [0] entityUInfo, then [2]
    // suppPubInfo; a null ukm leaves out the optional [0] element.
    seq.add(algID.getASN1Object());
    if (ukm != null)
      seq.add(new TaggedValue(ASN1Object.Context, 0, false, new OctetString(ukm)));
    // The key length in bits is stored as four big-endian bytes, for example 128 becomes 00 00 00
    // 80.
    seq.add(new TaggedValue(ASN1Object.Context, 2, false, new OctetString(toBigEnding(keyLen))));
    this.data = new ASN1Data("ECC-CMS-SharedInfo", seq);
  }

  /**
  * 由用户构造ECCCMSSharedInfo对象
  * @param algID 密钥协商算法标识
  * @param ukm MQV中或是其他密钥协商算法(含MQV)可选的userKeyingMaterial的值
  * @param suppPubInfo DER编码的对方公钥
  * @throws PkiException 如果输入无效则抛出该异常
  */
  public ECCCMSSharedInfo(AlgorithmIdentifier algID, byte[] ukm, byte[] suppPubInfo) throws PkiException
  {
    if (algID == null)
      throw new PkiException("keyInfo is NULL");
    if (suppPubInfo == null)
      throw new PkiException("suppPubInfo is NULL");

    Sequence seq = new Sequence(type);

    seq.add(algID.getASN1Object());
    if (ukm != null)
      seq.add(new TaggedValue(ASN1Object.Context, 0, false, new OctetString(ukm)));
    // Unlike the key-length constructor, the caller's bytes are stored as suppPubInfo without
    // change.
    seq.add(new TaggedValue(ASN1Object.Context, 2, false, new OctetString(suppPubInfo)));
    this.data = new ASN1Data("ECC-CMS-SharedInfo", seq);
  }

  /**
  * 通过ECC-CMS-SharedInfo的DER编码构造ECCCMSSharedInfo对象
  * @param buf ECC-CMS-SharedInfo的DER编码
  * @throws ASN1Exception 如果编码错误则抛出该异常
  */
  private ECCCMSSharedInfo(byte[] buf) throws ASN1Exception
  {
    // The sequence decoded against the type is wrapped the same way as in the other constructors,
    // so the getters work alike for every construction path.
    Sequence seq = (Sequence)ASN1Object.decode(buf, type);
    this.data = new ASN1Data("ECC-CMS-SharedInfo", seq);
  }

  /**
  * 构建ECC-CMS-SharedInfo对象
  * @param keyEncryptionAlgorithm 密钥协商算法标识
  * @param ukm MQV中或是其他密钥协商算法(含MQV)可选的userKeyingMaterial的值
  * @return 构造的ECCCMSSharedInfo对象
  * @throws PkiException 如果传入参数无效则抛出该异常
  */
  public static ECCCMSSharedInfo buildSharedInfo(AlgorithmIdentifier keyEncryptionAlgorithm, byte[] ukm) throws PkiException
  {
    // The algorithm's parameters must decode as an AlgorithmIdentifier, the key-wrap algorithm,
    // which becomes keyInfo; missing parameters throw.
    ASN1Object param = keyEncryptionAlgorithm.getParam();
    if (param == null)
    {
      throw new PkiException("keyEncryptionAlgorithm no param");
    }
    AlgorithmIdentifier keyInfo = new AlgorithmIdentifier((Sequence)param.to(AlgorithmIdentifier.getASN1Type()));
    String keyEncT = keyEncryptionAlgorithm.getOid();

    // For the five listed key-encryption OIDs, a non-null ukm is decoded as MQVuserKeyingMaterial
    // and replaced by its added ukm before it goes into entityUInfo; for other OIDs the ukm stays
    // as given.
    if(ukm != null && (keyEncT.equals("1.3.133.16.840.63.0.16") || keyEncT.equals("1.3.132.1.15.0") || 
		keyEncT.equals("1.3.132.1.15.1") || keyEncT.equals("1.3.132.1.15.2") || keyEncT.equals("1.3.132.1.15.3")))
	{
	    //ukm里的MQVuserKeyingMaterial
	    MQVuserKeyingMaterial mqv=  MQVuserKeyingMaterial.decode(ukm);
	    ukm = mqv.getAddedukm();
	}

    String keyEncryptionId = keyInfo.getOid();
    // The bit length depends on keyInfo and ends up in suppPubInfo through the key-length
    // constructor.
    int kekLengthBits = KeyAgreeRecipientInfo.getKekBits(keyInfo);
    return new ECCCMSSharedInfo(keyInfo, ukm, kekLengthBits);
  }

  /**
  * 由DER编码构造ECC-CMS-SharedInfo对象
  * @param buf ECC-CMS-SharedInfo的DER编码
  * @return 构造的ECC-CMS-SharedInfo对象
  * @throws ASN1Exception 如果编码错误则抛出该异常
  */
  public static ECCCMSSharedInfo decode(byte[] buf) throws ASN1Exception
  {
    return new ECCCMSSharedInfo(buf);
  }

  /**
  * 获取类型
  * @return ASN.1 type
  */
  public static SequenceType getASN1Type()
  {
    return type;
  }

  /**
  * 使整数变为大端
  * @param i 为大于0的整数
  * @return 四个字节大端数组
  */
  private byte[] toBigEnding(int i)
  {
    // The value is split one byte at a time from the lowest byte, using %256 and an unsigned shift
    // of 8, and written from buf[3] down to buf[0]; results of 128 or more are lowered by 256 so
    // they fit a signed byte. Example: 256 gives a=0, b=1, c=1, d=0, so buf is 00 00 01 00.
    byte[] buf = new byte[4];
    int a = i%256;
    if(a<128)
    {
        buf[3] = (byte)a;
    }
    else
    {
        a = a-256;
        buf[3] = (byte)a;
    }
    int b = i >>> 8;
    int c = b%256;
    if(c<128)
    {
        buf[2] = (byte)c;
    }
    else
    {
        c = c-256;
        buf[2] = (byte)c;
    }
    int d = b >>> 8;
    int f = d%256;
    if(f<128)
    {
        buf[1] = (byte)f;
    }
    else
    {
        f = f-256;
        buf[1] = (byte)f;
    }
    int g = d >>> 8;
    int x = g%256;
    if(x<128)
    {
        buf[0] = (byte)x;
    }
    else
    {
        x = x-256;
        buf[0] = (byte)x;
    }
    return buf;
  }

  /**
  * 获取ASN.1对象
  * @return ASN.1对象
  */
  public ASN1Object getASN1Object()
  {
    return data.getValue();
  }

  /**
  * 获取可选的entityUInfo的值
  * @return 可选的entityUInfo的值，如果没有则返回null
  */
  public byte[] getEntityUInfo()
  {
    // The ".value" path reaches the octet string inside the explicit [0] tag; when the optional
    // field is absent, null is returned.
    ASN1Object tmpelem = data.getValue("entityUInfo.value");
    if (tmpelem == null)
    {
      return null;
    }
    return ((OctetString)tmpelem).getValue();
  }

  /**
  * 获取密钥协商算法标识
  * @return 密钥协商算法标识
  */
  public AlgorithmIdentifier getKeyInfo()
  {
    // keyInfo is the mandatory first element, so the result is cast straight to a Sequence.
    ASN1Object tmpelem = this.data.getValue("keyInfo");
    return new AlgorithmIdentifier((Sequence)tmpelem);
  }

  /**
  * 获取suppPubInfo的值
  * @return suppPubInfo的值
  */
  public byte[] getSuppPubInfo()
  {
    // The path goes through the explicit [2] tag; null is still handled even though the field is
    // mandatory in the definition.
    ASN1Object tmpelem = data.getValue("suppPubInfo.value");
    if (tmpelem == null)
    {
      return null;
    }
    return ((OctetString)tmpelem).getValue();
  }

}
