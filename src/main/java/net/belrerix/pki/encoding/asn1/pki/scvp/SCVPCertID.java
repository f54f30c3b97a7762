package net.belrerix.pki.encoding.asn1.pki.scvp;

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
import net.belrerix.pki.encoding.asn1.pmi.AttributeCertificate;

/**
 * Wraps an SCVPCertID sequence whose fields sit in a fixed order: certificate hash at index 0,
 * issuer and serial at 1, hash algorithm at 2. The getters read by position, so every constructor
 * must add the fields in that order.
 */
public final class SCVPCertID
{
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("SCVPCertID");

	private Sequence seq;

	/**
	 * 从SCVPCertID节点创建一个SCVPCertID对象
	 * @param seq 要封装的SCVPCertID节点
	 * @throws PkiException 如果节点结构错误，将产生异常
	 */
	public SCVPCertID(Sequence seq) throws PkiException
	{
		// Rejects any node that does not fit the registered schema, so the positional casts in the
		// getters can rely on the layout.
		if(!type.match(seq))
			throw new PkiException("bad SCVPCertID");

		this.seq = seq;
	}

	/**
	 * 从证书创建一个SCVPCertID对象
	 * @param hashAlgorithm 指定的散列算法
	 * @param issuerCert 用于创建SCVPCertID证书
	 * @param hashable Hashable对象
	 * @throws PkiException 构造过程中发生引发异常
	 */
	public SCVPCertID(AlgorithmIdentifier hashAlgorithm,
			X509Certificate issuerCert, Hashable hashable)
			throws PkiException
	{
		if (hashAlgorithm == null)
		{
			// "1.3.14.3.2.26" - SHA-1
			hashAlgorithm = AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		}

		byte[] cert = issuerCert.derEncode();
		// The hash covers the full DER encoding of the certificate. It is made with the same
		// algorithm that is stored at index 2, so match can repeat it.
		byte[] hash = hashable.hash(hashAlgorithm, cert, 0, cert.length);

		SCVPIssuerSerial is = new SCVPIssuerSerial(issuerCert);

		// 编码
		seq = new Sequence(type);
		seq.add(new OctetString(hash));
		seq.add(is.getASN1Object());
		seq.add(hashAlgorithm.getASN1Object());
	}

	/**
	 * 从属性证书创建一个SCVPCertID对象
	 * @param hashAlgorithm 指定的散列算法
	 * @param ac 用于创建SCVPCertID的属性证书
	 * @param hashable Hashable对象
	 * @throws PkiException 构造过程中发生引发异常
	 */
	public SCVPCertID(AlgorithmIdentifier hashAlgorithm,
			AttributeCertificate ac, Hashable hashable) throws PkiException
	{
		if (hashAlgorithm == null)
		{
			// "1.3.14.3.2.26" - SHA-1
			hashAlgorithm = AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		}

		byte[] cert = ac.derEncode();
		byte[] hash = hashable.hash(hashAlgorithm, cert, 0, cert.length);

		// An attribute certificate without a V2 issuer name makes this constructor throw before
		// any field is added.
		SCVPIssuerSerial is = new SCVPIssuerSerial(ac);

		// 编码
		seq = new Sequence(type);
		seq.add(new OctetString(hash));
		seq.add(is.getASN1Object());
		seq.add(hashAlgorithm.getASN1Object());
	}

	/**
	 * 从指定节点的DER编码创建SCVPCertID对象
	 * @param derEncode ASN.1节点的DER编码
	 * @throws ASN1Exception 编码不是正确的 ASN.1结构时抛出此异常
	 */
	private SCVPCertID(byte[] derEncode) throws ASN1Exception
	{
		seq = (Sequence)ASN1Object.decode(derEncode, type);
	}

	/**
	 * 从证书散列/IssuerSerial/散列算法创建一个SCVPCertID
	 * @param certHash 证书的散列值
	 * @param issuerSerial IssuerSerial结构
	 * @param hashAlgorithm 散列算法
	 * @throws PkiException 构造过程中发生引发异常
	 */
	public SCVPCertID(byte[] certHash, SCVPIssuerSerial issuerSerial,
			AlgorithmIdentifier hashAlgorithm) throws PkiException
	{
		// Only the hash and the issuer/serial are required. The hash bytes are stored as given and
		// are not checked against the algorithm.
		if (certHash == null)
			throw new PkiException("certHash is NULL");
		if (issuerSerial == null)
			throw new PkiException("issuerSerial is NULL");
		if (hashAlgorithm == null)
		{
			// "1.3.14.3.2.26" - SHA-1
			hashAlgorithm = AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		}

		// 编码
		seq = new Sequence(type);
		seq.add(new OctetString(certHash));
		seq.add(issuerSerial.getASN1Object());
		seq.add(hashAlgorithm.getASN1Object());
	}

	/**
	 * 从指定的DER编码数组创建一个SCVPCertID对象
	 * @param derEncode ASN.1节点的DER编码
	 * @return 已经创建的SCVPCertID对象
	 * @throws ASN1Exception 编码不是正确的 ASN.1结构时抛出此异常
	 */
	public static SCVPCertID decode(byte[] derEncode) throws ASN1Exception
	{
		return new SCVPCertID(derEncode);
	}

	public static SequenceType getASN1Type()
	{
		return type;
	}

	/**
	 * 获得内部的 ASN.1 节点对象
	 * @return
	 */
	public Sequence getASN1Object()
	{
		return seq;
	}

	/**
	 * 获得证书散列
	 * @return
	 */
	public byte[] getCertHash()
	{
		OctetString os = (OctetString)seq.get(0);
		return os.getValue();
	}

	/**
	 * 获得散列算法ID
	 * @return
	 */
	public AlgorithmIdentifier getHashAlgorithm()
	{
		ASN1Object ai = seq.get(2);
		return new AlgorithmIdentifier((Sequence)ai);
	}

	/**
	 * 获得证书的发布者和序列号
	 * @return
	 */
	public SCVPIssuerSerial getIssuerSerial() throws PkiException
	{
		ASN1Object issuerSerial = seq.get(1);
		return new SCVPIssuerSerial((Sequence)issuerSerial);
	}

	/**
	 * 判断标识和指定证书是否是同一个
	 * @param cert 公钥证书
	 * @param hash Hashable 对象
	 * @return 相同返回true， 否则返回 false
	 */
	public boolean match(X509Certificate cert, Hashable hash)
	{
		try
		{
			// The algorithm comes from the stored identifier, not from the caller, so the
			// certificate is rehashed the same way this ID was built.
			AlgorithmIdentifier hashAlg = getHashAlgorithm();

			byte[] id = cert.derEncode();
			// Both the hash and the issuer/serial must agree. Either mismatch gives false.
			id = hash.hash(hashAlg, id, 0, id.length);
			// 比较散列
			if (!Arrays.equals(id, getCertHash()))
				return false;
			// 比较 IssuerSerial
			SCVPIssuerSerial issuerSerial = getIssuerSerial();
			return issuerSerial.match(cert);
		}
		catch (PkiException e)
		{
			// A parse or hashing failure is reported as no match rather than thrown.
			return false;
		}
	}

	/**
	 * 判断标识和指定证书是否是同一个
	 * @param cert 属性证书
	 * @param hash Hashable 对象
	 * @return 相同返回true， 否则返回 false
	 */
	public boolean match(AttributeCertificate cert, Hashable hash)
	{
		try
		{
			// This works the same way as the public-key certificate case, but the issuer check
			// compares the attribute certificate's V2 issuer names.
			AlgorithmIdentifier hashAlg = getHashAlgorithm();

			byte[] id = cert.derEncode();
			id = hash.hash(hashAlg, id, 0, id.length);
			// 比较散列
			if (!Arrays.equals(id, getCertHash()))
				return false;
			// 比较 IssuerSerial
			SCVPIssuerSerial issuerSerial = getIssuerSerial();
			return issuerSerial.match(cert);
		}
		catch (PkiException e)
		{
			return false;
		}
	}
}
