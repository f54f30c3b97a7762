/*
 * Wraps a two-field ASN.1 sequence that identifies a public-key or attribute certificate: a list
 * of issuer names at index 0 and a serial number integer at index 1. An instance can be built from
 * a certificate, adopted from an existing node after a schema check, or decoded from DER. Every
 * accessor reads its field by position from that one sequence. Both match methods compare the
 * stored serial bytes first and only then the issuer, and they turn any PkiException into false.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pmi.AttributeCertificate;

public final class SCVPIssuerSerial
{
	/**
	 * The schema is looked up once by name and shared by all constructors, so every instance built
	 * or adopted here has the same field layout.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance()
			.get("SCVPIssuerSerial");

	private Sequence seq;

	/**
	 * 从一个SCVPIssuerSerial节点创建一个SCVPIssuerSerial对象,如果SCVPIssuerSerial节点不合法将引发异常
	 * @param seq ASN.1的SCVPIssuerSerial节点对象
	 * @throws PkiException SCVPIssuerSerial结构错误
	 */
	public SCVPIssuerSerial(Sequence seq) throws PkiException
	{
		if(!type.match(seq))
			throw new PkiException("not SCVPIssuerSerial");

		this.seq = seq;
	}

	/**
	 * 从证书创建SCVPIssuerSerial对象
	 * @param cert 公钥证书
	 * @throws PkiException 构造过程中发生引发异常
	 */
	public SCVPIssuerSerial(X509Certificate cert) throws PkiException
	{
		seq = new Sequence(type);

		// 目录名
		GeneralName dir = GeneralName.NewDirectoryName(cert.getIssuer());
		// The X509 issuer is stored as a list with exactly one directory-name entry, which is the
		// kind of entry match(X509Certificate) searches for.
		GeneralNames dirs = new GeneralNames();
		dirs.add(dir);
		seq.add(dirs.getASN1Object());

		// 序列号
		net.belrerix.pki.encoding.asn1.Integer serial = new net.belrerix.pki.encoding.asn1.Integer(
				new BigInteger(cert.getSerialNumber()));
		// The serial bytes are read as a signed big-endian number, so a redundant leading 0x00 is
		// not kept. For example, {0x00, 0x01} is stored as 1, while {0x00, 0x80} keeps its zero
		// byte because it stays positive.
		seq.add(serial);
	}

	/**
	 * 从属性证书创建SCVPIssuerSerial对象
	 * @param ac 属性证书
	 * @throws PkiException 构造过程中发生引发异常
	 */
	public SCVPIssuerSerial(AttributeCertificate ac) throws PkiException
	{
		// The sequence is created before the issuer check, but the constructor throws when there
		// is no V2 issuer name, so no half-filled object escapes.
		seq = new Sequence(type);

		// 发布者
		GeneralNames issuer = ac.getV2IssuerName();
		if (issuer == null)
			throw new PkiException("cert no V2IssuerName");
		seq.add(issuer.getASN1Object());

		// 序列号
		net.belrerix.pki.encoding.asn1.Integer serial = new net.belrerix.pki.encoding.asn1.Integer(
				new BigInteger(ac.getSerialNumber()));
		seq.add(serial);
	}

	/**
	 * 从指定的DER编码创建SCVPIssuerSerial对象
	 * @param derEncode DER编码的SCVPIssuerSerial节点
	 * @throws ASN1Exception 编码不是正确的 ASN.1结构时抛出此异常
	 */
	private SCVPIssuerSerial(byte[] derEncode) throws ASN1Exception
	{
		seq = (Sequence)ASN1Object.decode(derEncode, type);
	}

	/**
	 * 从指定的DER编码创建一个SCVPIssuerSerial对象
	 * @param derEncode DER编码的SCVPIssuerSerial节点
	 * @return 创建的SCVPIssuerSerial对象
	 * @throws ASN1Exception 编码不是正确的 ASN.1结构时抛出此异常
	 */
	public static SCVPIssuerSerial decode(byte[] derEncode) throws ASN1Exception
	{
		return new SCVPIssuerSerial(derEncode);
	}

	public static SequenceType getASN1Type()
	{
		return type;
	}

	public Sequence getASN1Object()
	{
		return seq;
	}

	/**
	 * 获得发布者名称
	 * @return 代表发布者名称的 GeneralNames 对象
	 */
	public GeneralNames getIssuer() throws PkiException
	{
		SequenceOf issuer = (SequenceOf)seq.get(0);
		return new GeneralNames(issuer);
	}

	/**
	 * 获得序列号
	 * @return
	 */
	public byte[] getSerialNumber()
	{
		// Returns the integer's content octets, which both match methods compare byte for byte
		// with the certificate's serial rather than numerically.
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(1)).getContentEncode();
	}

	/**
	 * 判断是否和指定证书一致
	 * @param cert 公钥证书
	 * @return 如果相同则返回true。
	 */
	public boolean match(X509Certificate cert)
	{
		try
		{
			// 比较序列号
			if (!Arrays.equals(getSerialNumber(), cert.getSerialNumber()))
				return false;
			// 需要比较发布者是否相同
			GeneralNames issuerDirs = getIssuer();
			int count = issuerDirs.size();

			// The certificate issuer is DER-encoded once before the loop. Each directory-name
			// entry is compared by its encoding, entries of other GeneralName types are skipped,
			// and an empty name list gives false.
			byte[] dir = cert.getIssuer().getASN1Object().encode();

			for (int i = 0; i < count; i++)
			{
				GeneralName gn = issuerDirs.get(i);
				// 比较目录名
				if (gn.getType() == GeneralName.DIRECTORYNAME_TYPE)
				{
					byte[] name = gn.getDirectoryName().getASN1Object().encode();
					if (Arrays.equals(name, dir))
						return true;
				}
			}
			return false;
		}
		catch (PkiException e)
		{
			return false;
		}
	}

	/**
	 * 判断是否和指定证书一致
	 * @param cert 属性证书
	 * @return 如果相同则返回true。
	 */
	public boolean match(AttributeCertificate cert)
	{
		try
		{
			// 比较序列号
			if (!Arrays.equals(getSerialNumber(), cert.getSerialNumber()))
				return false;
			// 需要比较发布者是否相同
			GeneralNames issuer = getIssuer();

			GeneralNames issuer2 = cert.getV2IssuerName();
			if (issuer2 == null)
				return false;

			// Unlike the X509 case, the whole name list must encode identically, so the same names
			// in a different order do not match.
			return Arrays.equals(issuer.getASN1Object().encode(), issuer2.getASN1Object().encode());
		}
		catch (PkiException e)
		{
			return false;
		}
	}
}
