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
* The ASN.1 structure ESSCertID is defined in [RFC2634] as follows:<pre>
* ESSCertID ::=  SEQUENCE {
*       certHash                 Hash,
*       issuerSerial             IssuerSerial OPTIONAL}
*
* Hash ::= OCTET STRING -- SHA1 hash of entire certificate; </pre>
*/
public final class ESSCertID
{
  /** 该类型的ASN1类型*/
  private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("ESSCertID");
  /** ESSCertID对应的ASN1对象*/
  private Sequence seq;

  /**
  * 通过ESSCertID的ASN1对象构造ESSCertID对象
  * @param seq ESSCertID对象的ASN1对象
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public ESSCertID(Sequence seq) throws PkiException
  {
    if (!type.match(seq))
      throw new PkiException("not ESSCertID");

    this.seq = seq;
  }

  /**
  * 通过证书构造ESSCertID证书hash对象
  * @param cert 被计算的证书
  * @param h 计算SHA1 hash的对象
  * @param needIssuerSerial 是否需要发布者信息
  * @throws PkiException 如果构造错误则抛出该异常
  */
  public ESSCertID(X509Certificate cert, Hashable h, boolean needIssuerSerial) throws PkiException
  {
    // ESSCertID has no field that names its hash algorithm, so this identifier is fixed; match()
    // uses the same one.
    AlgorithmIdentifier ai = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
    seq = new Sequence(type);
    // The hash covers the whole DER encoding returned by derEncode().
    byte[] der = cert.derEncode();
    OctetString tmp = new OctetString(h.hash(ai, der, 0, der.length));
    seq.add(tmp);
    // issuerSerial becomes the second and last element; getIssuerSerial() and match() detect it by
    // size().
    if (needIssuerSerial)
    {
      seq.add(new IssuerSerial(cert).getASN1Object());
    }
  }

  /**
  * 通过ESSCertID的DER构造ESSCertID对象
  * @param buf ESSCertID对象的DER编码
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  private ESSCertID(byte[] buf) throws ASN1Exception
  {
    seq = (Sequence)ASN1Object.decode(buf, type);
  }

  /**
  * 通过ESSCertID的DER构造ESSCertID对象
  * @param buf ESSCertID对象的DER编码
  * @return 解码获得的ESSCertID对象
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  public static ESSCertID decode(byte[] buf) throws ASN1Exception
  {
    return new ESSCertID(buf);
  }

  /**
  * 获取ASN.1类型(构造后才能被引用)
  *
  * @return ASN.1类型
  */
  public static SequenceType getASN1Type()
  {
    return type;
  }

  /**
  * 返回ESSCertID的ASN1对象
  * @return ESSCertID的ASN1对象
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
    OctetString os = (OctetString)seq.get(0);
    return os.getValue();
  }

  /**
  * 获取发布者和序列号信息
  * @return 发布者和序列号信息，如果没有则返回null
  */
  public IssuerSerial getIssuerSerial() throws PkiException
  {
    // A size of 1 means only certHash is present.
    if (seq.size() == 1)
    {
      return null;
    }
    else
    {
      return new IssuerSerial((Sequence)seq.get(1));
    }
  }

  /**
  * 匹配对应的证书
  * @param cert 被匹配的证书
  * @param h 计算SHA1 hash的对象
  * @return 成功则返回真
  */
  public boolean match(X509Certificate cert, Hashable h)
  {
    try
    {
      AlgorithmIdentifier ai = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
      byte[] der = cert.derEncode();
      byte[] tmp = h.hash(ai, der, 0, der.length);
      // A hash mismatch decides the result; issuerSerial is checked only after the hash matches.
      if (!Arrays.equals(tmp, this.getCertHash()))
      {
        return false;
      }
      // Without issuerSerial, the hash alone decides.
      if (seq.size() == 2)
      {
        return getIssuerSerial().match(cert);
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
