package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
* The ASN.1 structure CertificateSet is defined in [RFC3852] as follows:<pre>
* CertificateSet ::= SET OF CertificateChoices</pre>
*/
public final class CertificateSet
{
  /** ASN.1类型(构造后才能被引用)*/
  private static final SetOfType type = (SetOfType)ASN1TypeManager.getInstance().get("CertificateSet");

  /** 证书集合*/
  private SetOf certs;

  /** 构造CertificateSet对象*/
  public CertificateSet()
  {
    // The flag passed here is used only by this constructor; objects from the other constructors
    // or from decode() keep the flags of the SetOf they were given.
    certs = new SetOf(type, true);
  }

  /**
  * 构造CertificateSet对象
  *
  * @param certs CertificateSet的ASN1对象
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public CertificateSet(SetOf certs) throws PkiException
  {
    // The whole set is checked against the CertificateSet type before it is kept, so get() can
    // treat every element as a CertificateChoices candidate.
    if (!type.match(certs))
      throw new PkiException("not CertificateSet");
    this.certs = certs;
  }

  /**
  * 通过CertificateSet的编码构造CertificateSet对象
  *
  * @param buf CertificateSet对象的二进制编码
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  private CertificateSet(byte[] buf) throws ASN1Exception
  {
    this.certs = (SetOf)ASN1Object.decode(buf, type);
  }

  /**
  * 通过CertificateSet的编码构造CertificateSet对象
  *
  * @param buf CertificateSet对象的二进制编码
  * @return 解码获得的CertificateSet对象
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  public static CertificateSet decode(byte[] buf) throws ASN1Exception
  {
    return new CertificateSet(buf);
  }

  /**
  * 获取ASN.1类型(构造后才能被引用)
  *
  * @return ASN.1类型
  */
  public static SetOfType getASN1Type()
  {
    return type;
  }

  /**
  * 添加公钥证书对象
  *
  * @param cert 证书对象
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  public void add(X509Certificate cert) throws ASN1Exception
  {
    // The certificate's ASN.1 object is added as is, without a CertificateChoices wrapper.
    certs.add(cert.getASN1Object());
  }

  /**
  * 添加证书选择类型对象
  *
  * @param cert 证书选择类型对象
  * @throws ASN1Exception 如果不能匹配该类型抛出该异常
  */
  public void add(CertificateChoices cert) throws ASN1Exception
  {
    certs.add(cert.getASN1Object());
  }

  /**
  * 获取指定序号的证书选择类型对象
  *
  * @param i 序号
  * @return 证书选择类型对象
  * @throws PkiException 如果不能匹配该类型抛出该异常
  */
  public CertificateChoices get(int i) throws PkiException
  {
    // A new wrapper is built on every call; i must be in 0 to size()-1.
    return new CertificateChoices(certs.get(i));
  }

  /**
  * 获取CertificateSet对应的ASN1对象
  *
  * @return CertificateSet的ASN1对象
  */
  public SetOf getASN1Object()
  {
    return certs;
  }

  /**
  * 获取CertificateSet中的公钥证书数组
  *
  * @return 公钥证书数组
  */
  public ArrayList<X509Certificate> getX509PublicKeyCerts()
  {
    ArrayList<X509Certificate> arr = new ArrayList<X509Certificate>();
    int size = certs.size();
    for (int i = 0; i < size; ++i)
    {
      try
      {
        // Entries that throw PkiException are skipped, so the list can be shorter than size(); an
        // empty set gives an empty list.
        CertificateChoices s = new CertificateChoices(certs.get(i));
        // This local type hides the static ASN.1 type field for the rest of the loop body.
        int type = s.getType();
        // 1表示X509公钥证书
        if (type != CertificateChoices.CERT_TYPE)
        {
          continue;
        }
        X509Certificate cert = s.getX509PublicKeyCert();
        if (cert != null)
          arr.add(cert);
      }
      catch (PkiException ex)
      {
      }
    }
    return arr;
  }

  /**
  * 返回CertificateSet中的证书个数
  *
  * @return 证书个数 
  */
  public int size()
  {
    return certs.size();
  }
}
