package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
* The ASN.1 structure ESSCertIDv2 is defined as follows:<pre>
* ESSCertIDv2 ::=  SEQUENCE {
*       hashAlgorithm           AlgorithmIdentifier
*               DEFAULT {algorithm id-sha256},
*       certHash                 Hash,
*       issuerSerial             IssuerSerial OPTIONAL}
*
* Hash ::= OCTET STRING </pre>
*/
public final class ESSCertIDv2
{
  /**ESSCertIDv2的编码类型*/
  private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("ESSCertIDv2");
  /** ESSCertIDv2对应的ASN1对象*/
  private Sequence seq;

  /**
  * 通过ESSCertIDv2的ASN1对象构造ESSCertIDv2对象
  * @param obj 该对象的ASN1对象
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public ESSCertIDv2(Sequence obj) throws PkiException
  {
    if (!type.match(obj))
      throw new PkiException("not ESSCertIDv2");

    this.seq = obj;
  }

  /**
  * 通过证书构造ESSCertIDv2证书hash对象
  * @param alg hash算法标识
  * @param cert 被计算的证书
  * @param h 计算hash的对象
  * @param needIssuerSerial 是否需要发布者信息
  * @throws PkiException 如果构造错误则抛出该异常
  */
  public ESSCertIDv2(AlgorithmIdentifier alg, X509Certificate cert, Hashable h, boolean needIssuerSerial) throws PkiException
  {
    // alg is stored as hashAlgorithm and also used for the hash below, so match() rehashes with
    // the same algorithm.
    seq = new Sequence(type);
    seq.add(alg.getASN1Object());
    byte[] der = cert.derEncode();
    // The hash covers the whole DER encoding returned by derEncode().
    seq.add(new OctetString(h.hash(alg, der, 0, der.length)));
    if (needIssuerSerial)
    {
      seq.add(new IssuerSerial(cert).getASN1Object());
    }
  }

  /**
  * 通过ESSCertIDv2的DER构造ESSCertIDv2对象
  * @param buf ESSCertIDv2对象的DER编码
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  private ESSCertIDv2(byte[] buf) throws ASN1Exception
  {
    this.seq = (Sequence)ASN1Object.decode(buf, type);
  }

  /**
  * 通过ESSCertIDv2的DER构造ESSCertIDv2对象
  * @param buf ESSCertIDv2对象的DER编码
  * @return 解码获得的ESSCertIDv2对象
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  public static ESSCertIDv2 decode(byte[] buf) throws ASN1Exception
  {
    return new ESSCertIDv2(buf);
  }

  /**
  * 获取ASN.1 type
  *
  * @return ASN.1类型
  */
  public static SequenceType getASN1Type()
  {
    return type;
  }

  /**
  * 返回ESSCertIDv2的ASN1对象
  * @return ESSCertIDv2的ASN1
  */
  public Sequence getASN1Object()
  {
    return seq;
  }

  /**
  * 返回证书hash值
  * @return 证书hash值
  */
  public byte[] getCertHash()
  {
    // Fields are read by name rather than by position, because hashAlgorithm comes first and
    // issuerSerial is optional.
    return ((OctetString)seq.get("certHash")).getValue();
  }

  /**
  * 获取hash算法标识
  * @return hash算法标识
  */
  public AlgorithmIdentifier getHashAlgorithm()
  {
    return new AlgorithmIdentifier((Sequence)seq.get("hashAlgorithm"));
  }

  /**
  * 获取发布者和序列号信息
  * @return 发布者和序列号信息，如果没有则返回null
  */
  public IssuerSerial getIssuerSerial() throws PkiException
  {
    ASN1Object obj = seq.get("issuerSerial");
    // An absent issuerSerial gives null, and match() then relies on the hash alone.
    if (obj == null)
      return null;
    return new IssuerSerial((Sequence)obj);
  }

  /**
  * 匹配对应的证书
  * @param cert 被匹配的证书
  * @param h 计算hash的对象
  * @return 成功则返回真
  */
  public boolean match(X509Certificate cert, Hashable h)
  {
    try
    {
      // The algorithm stored in this object is used instead of a fixed one, so an ID built with
      // any hash algorithm can be matched.
      AlgorithmIdentifier alg = this.getHashAlgorithm();
      byte[] der = cert.derEncode();
      byte[] tmp = h.hash(alg, der, 0, der.length);
      if (!Arrays.equals(tmp, this.getCertHash()))
      {
        return false;
      }
      IssuerSerial ser = this.getIssuerSerial();
      if (ser != null)
      {
        return ser.match(cert);
      }
      return true;
    }
    catch (PkiException e)
    {
      // Any parse or hashing failure is reported as no match rather than thrown.
      return false;
    }
  }
}
