package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.Unknown;

/**
* The ASN.1 structure ContentInfo is defined in [RFC3852] as follows:<pre>
* ContentInfo ::= SEQUENCE {
*   contentType        OBJECT IDENTIFIER,
*   content            [0] EXPLICIT ANY DEFINED BY contentType }
*
* The fields of type ContentInfo have the following meanings:
*   contentType indicates the type of the associated content.
*       It is an object identifier; it is a unique string of integers assigned by an authority
*       that defines the content type.
*   content is the associated content.  The type of content can be determined uniquely by
*       contentType.  Content types for data, signed data, detached signature, enveloped
*       data, digested data, and encrypted data are defined in this document.  If additional
*       content types are defined in other specifications, the set of acceptable types might
*       be expanded.</pre>
*/
public final class ContentInfo
{
  /**cms定义的标准数据类型的OID*/
  public static final String DATA_OID = "1.2.840.113549.1.7.1";
  /**cms定义的已签名数据类型的OID*/
  public static final String SIGNED_DATA_OID = "1.2.840.113549.1.7.2";
  /**cms定义的带加密的数据类型的OID*/
  public static final String ENVELOPED_DATA_OID = "1.2.840.113549.1.7.3";
  /**cms定义的带签名的带加密的数据类型的OID*/
  public static final String SIGNED_AND_ENVELOPED_DATA_OID = "1.2.840.113549.1.7.4";
  /**cms定义的摘要的数据类型的OID*/
  public static final String DIGESTED_DATA_OID = "1.2.840.113549.1.7.5";
  /** cms定义的加密的数据类型的OID*/
  public static final String ENCRYPTED_DATA_OID = "1.2.840.113549.1.7.6";

  /** 该类型的ASN1类型*/
  private static final InstanceOfType type =
    (InstanceOfType)ASN1TypeManager.getInstance().get("ContentInfo");
  /** ContentInfo对应的ASN1对象*/
  private Sequence seq;

  /**
  * 通过contentType和content构造ContentInfo对象，该对象对应的ASN1对象是创建的新对象
  *
  * @param contentType 数据类型说明，如需要构造digestData则 contentType=DIGESTED_DATA_OID
  * @param content 具体的数据内容，如需要构造digestData则该对象可以是DigestData.getASN1Object()
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  public ContentInfo(String contentType, ASN1Object content) throws ASN1Exception
  {
    // Field order matters: getContentType() reads index 0 and getContent() reads index 1.
    seq = new Sequence(type);
    seq.add(new ObjectIdentifier(contentType));
    // Context-specific tag 0 (class bits 128) matches content [0] EXPLICIT. The content is not
    // checked against contentType.
    seq.add(new TaggedValue(ASN1Object.Context, 0, false, content));
  }

  /**
  * 通过ContentInfo的ASN1对象构造ContentInfo对象
  *
  * @param el ContentInfo对象的ASN1对象，详见ContentInfo说明
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public ContentInfo(Sequence el) throws PkiException
  {
    // Only the structure is checked; contentType can be any OID.
    if (!type.match(el))
      throw new PkiException("not ContentInfo");

    seq = el;
  }

  /**
  * 通过ContentInfo的编码构造ContentInfo对象
  *
  * @param buf ContentInfo对象的二进制编码
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  private ContentInfo(byte[] buf) throws ASN1Exception
  {
    seq = (Sequence)ASN1Object.decode(buf, type);
  }

  /**
  * 创建ContentInfo类型的数据(DATA_OID)，即dataContentInfo包含任意数据
  *
  * @param buf 所携带的数据
  * @return 创建的对象
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  public static ContentInfo NewData(byte[] buf) throws ASN1Exception
  {
    // Raw bytes are wrapped in an OCTET STRING, so getTbs() on the result returns the same bytes.
    return new ContentInfo(ContentInfo.DATA_OID, new OctetString(buf));
  }

  /**
  * 通过ContentInfo的编码构造ContentInfo对象
  *
  * @param buf ContentInfo对象的二进制编码
  * @return 解码获得的ContentInfo对象
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  public static ContentInfo decode(byte[] buf) throws ASN1Exception
  {
    return new ContentInfo(buf);
  }

  /**
  * 获取ASN1类型
  *
  * @return ASN1类型
  */
  public static ASN1Type getASN1Type()
  {
    return type;
  }

  /**
  * 获取ContentInfo对应的ASN1对象
  *
  * @return contentInfo的ASN1对象
  */
  public Sequence getASN1Object()
  {
    return seq;
  }

  /**
  * 获取内容对应的ASN1对象
  *
  * @return 内容对应的ASN1对象，如果整个content为空，则返回null
  */
  public ASN1Object getContent()
  {
    if (seq.size() == 1)//没有content域
    {
      return null;
    }

    // When present, index 1 is always the [0] wrapper; the payload is its inner value.
    TaggedValue tv = (TaggedValue)seq.get(1);
    //get(0)是contentType，该域通过getContentType方法返回
    return tv.getInnerValue();
  }

  /**
  * 获取内容类型
  *
  * @return contentType对应的OID
  */
  public String getContentType()
  {
    ObjectIdentifier oid = (ObjectIdentifier)seq.get(0);
    return oid.getString();
  }

  /**
   * 获取ContentInfo内部封装的待签名数据，即具体的数据内容，其实该方法是: 获取内容对应的全部编码<br>
   * ContentInfo本身无该方法。其实是便于用户使用
   *
   * @return 内容域的全部编码,内部是单一的八位组则会去除多余的八位组外层
   * @throws ASN1Exception 如果不能匹配该类型抛出该异常
   */
  public byte[] getTbs() throws ASN1Exception
  {
    // Returns null when the content field is absent.
    ASN1Object content = getContent();
    // An OCTET STRING yields its value without tag and length, and an Unknown yields its stored
    // encoding. Any other type yields only the part produced by encodeContent.
    if (content == null)
      return null;
    else if (content instanceof OctetString)
      return ((OctetString)content).getValue();
    else if (content instanceof Unknown)
      return ((Unknown)content).getEncode();
    else
      return content.getASN1Type().encodeContent(content);

	}
}
