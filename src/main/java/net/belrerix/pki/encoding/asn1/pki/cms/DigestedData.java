package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
* The ASN.1 structure DigestedData is defined in [RFC3852] as follows:<pre>
* DigestedData ::= SEQUENCE {
*   version CMSVersion,
*   digestAlgorithm DigestAlgorithmIdentifier,
*   encapContentInfo EncapsulatedContentInfo,
*   digest Digest }
*
* The fields of the DigestedData type have the following meanings:
*   version is the syntax version number.  The appropriate value depends on the eContentType
*       (see section 4 of [RFC3852]) and originatorInfo.  If the eContentType in
*       encapContentInfo is id-data, originatorInfo is absent, and all
*       DigestAlgorithmIdentifier values in digestAlgorithms are SHA-1, then the
*       version MUST be 0.  Otherwise, the version MUST be 2.
*   digestAlgorithm identifies the message digest algorithm, and any associated
*       parameters, for the content that is digested.
*   encapContentInfo is the content that is digested.
*   digest is the message digest.</pre>
*/

public final class DigestedData
{
  /** DigestedData的OID*/
  public static final String OID = ContentInfo.DIGESTED_DATA_OID;
  /** 该类型的ASN1类型*/
  private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("DigestedData");
  /** 该类型的ASN1类型*/
  private static final InstanceOfType contentInfoType = (InstanceOfType)ASN1TypeManager.getInstance().
    get("ContentInfo");


  /** DigestedData对应的ASN1对象*/
  private Sequence seq;
  /** 标识该类型是否是ContentInfo包装的类型*/
  private boolean isContentInfo;

  /**
  * 通过各个域构造DigestedData对象
  * @param version 版本号
  * @param digestAlgorithm 摘要算法标识
  * @param encapContentInfo 被摘要的内容信息
  * @param digest 摘要值
  * @throws PkiException 如果参数为空或构造错误则抛出该异常
  */
  public DigestedData(int version, AlgorithmIdentifier digestAlgorithm, EncapsulatedContentInfo encapContentInfo, byte[] digest) throws PkiException
  {
    // All three objects are required. version is stored as given and is not checked against the
    // CMSVersion rules in the class description.
    if (digestAlgorithm == null)
      throw new PkiException("digestAlgorithm is null");
    if (encapContentInfo == null)
      throw new PkiException("encapContentInfo is null");
    if (digest == null)
      throw new PkiException("digest is null");

    // Elements follow the SEQUENCE order: version, digestAlgorithm, encapContentInfo, digest. The
    // getters read them by index 0 to 3.
    Sequence digested = new Sequence(type);
    digested.add(new net.belrerix.pki.encoding.asn1.Integer(version));
    digested.add(digestAlgorithm.getASN1Object());
    digested.add(encapContentInfo.getASN1Object());
    digested.add(new OctetString(digest));
    // Objects built from fields are bare; encode(true) or getContentInfo() adds the wrapper on
    // demand.
    isContentInfo = false;
    seq = digested;
  }

  /**
  * 通过DigestedData的ASN1对象构造DigestedData对象
  * @param digested DigestedData或ContentInfo的ASN1对象
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public DigestedData(Sequence digested) throws PkiException
  {
    if (contentInfoType.match(digested))//该类型有包装，特殊，先处理
    {
      ObjectIdentifier ct = (ObjectIdentifier)digested.get(0);
      String oid = ct.getString();
      if (!oid.equals(DigestedData.OID))
        throw new PkiException("not DigestedData");
      // seq keeps the inner DigestedData, not the wrapper, so the index-based getters work the
      // same for both input forms.
      seq = (Sequence)digested.get("value");
      isContentInfo = true;
    }
    else if (type.match(digested))
    {
      isContentInfo = false;
      seq = digested;
    }
    else
      throw new PkiException("bad DigestedData");
  }

  /**
  * 通过DigestedData或ContentInfo的编码构造DigestedData对象
  * @param buf 某对象的二进制编码
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public DigestedData(byte[] buf) throws PkiException
  {
    this(buf, 0, buf.length);
  }

  /**
  * 通过DigestedData或ContentInfo的编码构造DigestedData对象
  * @param buf 某对象的二进制编码
  * @param offset 编码开始的位移
  * @param len 编码长度
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public DigestedData(byte[] buf, int offset, int len) throws PkiException
  {
    init(buf, offset, len);
  }

  /**
  * 通过DigestedData对象的编码构造DigestedData对象
  * @param buf 某对象的二进制编码
  * @return 解码获得的DigestedData对象
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public static DigestedData decode(byte[] buf) throws PkiException
  {
    return new DigestedData(buf);
  }

  /**
  * 通过ContentInfo的编码构造ContentInfo的ASN1对象
  * @param buf  DigestedData或ContentInfo的二进制编码
  * @param offset 编码开始的位移
  * @param len 编码长度
  * @return ContentInfo的ASN1对象
  */
  private Sequence decodeContentInfo(byte[] buf, int offset, int len)
  {
    // A decoding failure becomes null so init() can fall back to decoding a bare DigestedData.
    try
    {
      return (Sequence)ASN1Object.decode(buf, offset, len, DigestedData.contentInfoType);
    }
    catch (PkiException ex)
    {
      return null;
    }
  }

  /**
  * 获取ASN.1类型(构造后才能被引用)
  * @return ASN.1类型
  */
  public static SequenceType getASN1Type()
  {
    return type;
  }

  /**
  * 初始化对象，即通过DigestedData或ContentInfo的编码构造DigestedData对象
  * @param buf 某对象的二进制编码
  * @param offset 编码开始的位移
  * @param len 编码长度
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  private void init(byte[] buf, int offset, int len) throws PkiException
  {
    // len must be positive and offset..offset+len must lie inside buf; for example, offset 2 and
    // len 10 need buf.length of at least 12.
    if (buf == null || offset < 0 || len <= 0)
      throw new PkiException("bad input param");

    if (offset + len > buf.length)
      throw new PkiException("bad input param");

    //检测是否ContentInfo包装
    ASN1Object ai = decodeContentInfo(buf, offset, len);
    if (ai != null)//ContentInfo包装
    {
      Sequence ci = (Sequence)ai;

      ObjectIdentifier ct = (ObjectIdentifier)ci.get(0);
      String oid = ct.getString();
      // A ContentInfo of another content type is rejected here and is not retried as a bare
      // DigestedData.
      if (!oid.equals(DigestedData.OID))
        throw new PkiException("not DigestedData");
      seq = (Sequence)ci.get("value");
      isContentInfo = true;
    }
    else//不是ContentInfo包装
    {
      // Errors from this decode propagate, so input that is neither form fails here.
      ai = ASN1Object.decode(buf, offset, len, type);
      if (ai == null)
        throw new PkiException("bad  DigestedData encode");
      seq = (Sequence)ai;
      isContentInfo = false;
    }
  }

  /**
  * 获取DigestedData对应的ASN1对象
  * @param contentInfo 是否加上ContentInfo包装
  * @return DigestedData对应的ASN1对象
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  public byte[] encode(boolean contentInfo) throws ASN1Exception
  {
    // The choice is independent of isContentInfo: input read as ContentInfo can be encoded bare,
    // and the reverse.
    return contentInfo ? getContentInfo().encode() : seq.encode();
  }

  /**
  * 获取DigestedData对应的ASN1对象
  * @return DigestedData对应的ASN1对象
  */
  public Sequence getASN1Object()
  {
    return seq;
  }

  /**
  * 获取DigestedData对应的内容为ContentType的ASN1对象
  * @return DigestedData对应的内容为ContentType的ASN1对象
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  public Sequence getContentInfo() throws ASN1Exception
  {
    // A new wrapper around the current seq is built on each call.
    Sequence contentInfo = new Sequence(contentInfoType);
    contentInfo.add(new ObjectIdentifier(DigestedData.OID));
    contentInfo.add(new TaggedValue(ASN1Object.Context, 0, false, this.seq));
    return contentInfo;
  }

  /**
  * 获取摘要值
  * @return 摘要值
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public byte[] getDigest() throws PkiException
  {
    // Index 3 is digest. The cast relies on seq having matched the DigestedData type.
    ASN1Object obj = seq.get(3);
    if (obj == null)
      throw new PkiException("get digest fail");
    OctetString os = (OctetString)obj;
    return os.getValue();
  }

  /**
  * 获取摘要算法标识
  * @return 摘要算法标识
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public AlgorithmIdentifier getDigestAlgorithm() throws PkiException
  {
    // Index 1 is digestAlgorithm.
    ASN1Object obj = seq.get(1);
    if (obj == null)
      throw new PkiException("get digestAlgorithm fail");
    return new AlgorithmIdentifier((Sequence)obj);
  }

  /**
  * 获取内容信息
	* @return 内容信息
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public EncapsulatedContentInfo getEncapContentInfo() throws PkiException
  {
    // Index 2 is encapContentInfo.
    ASN1Object obj = seq.get(2);
    if (obj == null)
      throw new PkiException("get encapContentInfo fail");
    return new EncapsulatedContentInfo((Sequence)obj);
  }

  /**
  * 获取版本号
	* @return 版本号
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public int getVersion() throws PkiException
  {
    // Index 0 is version.
    ASN1Object obj = seq.get(0);
    if (obj == null)
      throw new PkiException("get version fail");
    net.belrerix.pki.encoding.asn1.Integer i = (net.belrerix.pki.encoding.asn1.Integer) obj;
    return i.getIntegerValue();
  }

  /**
  * 查询是否是ContentInfo包装
  * @return 如果返回真，表示是ContentInfo包装
  */
  public boolean isContentInfo()
  {
    return isContentInfo;
  }
}
