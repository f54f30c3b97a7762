/*
 * Wraps one DER-encoded X.509 certificate and reads its fields on demand. A certificate can be
 * built from DER bytes, raw Base64, PEM text or an already decoded sequence. Each path ends with
 * the decoded tree in cert and the exact DER bytes in encode. Getters look up dotted paths in cert
 * and usually throw when a required field is missing. equals, hashCode and pemEncode work only on
 * the stored bytes.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * X509证书类.
 */
public final class X509Certificate {
	/**
	 * Schema used both to decode input bytes and to check sequences passed in directly.
	 */
	private static final ASN1Type type = ASN1TypeManager.getInstance().get("Certificate");

	/**
	 * These are the encoded version numbers, so V3 is 2. getVersion returns values on this same
	 * scale.
	 */
	public static final int V1 = 0;
	public static final int V2 = 1;
	public static final int V3 = 2;

	private ASN1Data cert;
	/**
	 * Holds the certificate's DER bytes. These are returned by derEncode, used for equality and
	 * hashing, and used for PEM output.
	 */
	private byte[] encode;

	public X509Certificate(final String sCert) throws PkiException {
		this.init(sCert);
	}

	/**
	 * A sequence that does not match the Certificate schema is refused. Its bytes are then
	 * produced by re-encoding the sequence.
	 */
	public X509Certificate(final Sequence cert) throws PkiException {
		if (!X509Certificate.type.match(cert)) {
			throw new PkiException("bad cert");
		}

		this.cert = new ASN1Data("Certificate",cert);
		this.encode = cert.encode();
	}

	public X509Certificate(final byte[] cert) throws PkiException {
		this.init(cert,0, cert.length);
	}

	public X509Certificate(final byte[] cert,final int off,final int len) throws PkiException {
		this.init(cert,off,len);
	}

	public static X509Certificate decode(final byte[] sCert) throws PkiException {
		return new X509Certificate(sCert);
	}

	public static SequenceType getASN1Type() {
		return (SequenceType)X509Certificate.type;
	}

	/**
	 * Picks the format from the first character. DER starts with the SEQUENCE tag 0x30, whose top
	 * six bits 001100 are index 12, which is 'M' in Base64. So 'M' means raw Base64, and '-' means
	 * a PEM block labelled CERTIFICATE. An empty or null string throws before charAt.
	 */
	private void init(final String sCert) throws PkiException {
		byte[] buffer;
		int len;
		if ((sCert == null) || (sCert.length() == 0)) {
			throw new PkiException("bad input param");
		}

		char first = sCert.charAt(0);
		if (first == 'M') {
			buffer = Base64.decode(true, sCert);
			len = buffer.length;
		} else if (first == '-') {
			buffer = Base64.pemDecode("CERTIFICATE", sCert);
			len = buffer.length;
		} else {
			throw new PkiException("bad cert encode");
		}

		this.initDer(buffer,0, len);
	}

	private void init(final byte[] sCert,final int off,final int len) throws PkiException {
		byte[] buffer;
		int len2;
		// Rejects a null array, a negative offset, a zero length, or a range running past the end
		// of the array. With a 10-byte array, off 4 and len 7, the sum is 11 > 10, so it throws.
		if ((sCert == null) || (off < 0) || (len <= 0)) {
			throw new PkiException("bad input param");
		}
		if ((off+len) > sCert.length) {
			throw new PkiException("bad input param");
		}

		// The same first-byte dispatch as the string form, except that a leading 0x30 is taken as
		// DER in place. Text input is read as UTF-8 and decoded before DER parsing.
		if (sCert[off] == 0x30) {
			this.initDer(sCert,off, len);
		} else if (sCert[off] == (byte)'M') {
			String base64;
			try {
				base64 = new String(sCert, off, len, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("bad cert encode");
			}

			buffer = Base64.decode(true, base64);
			len2 = buffer.length;
			this.initDer(buffer,0, len2);
		} else if (sCert[off] == (byte)'-') {
			String base64;
			try {
				base64 = new String(sCert, off, len, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("bad cert encode");
			}
			buffer = Base64.pemDecode("CERTIFICATE",base64);
			len2 = buffer.length;
			this.initDer(buffer,0, len2);
		} else {
			throw new PkiException("bad cert encode");
		}
	}

	/**
	 * A null result from the decoder means the bytes do not fit the Certificate schema. Only the
	 * given range is copied into encode, so later changes to the caller's array do not affect this
	 * object.
	 */
	private void initDer(final byte[] sCert,final int off,final int len) throws PkiException {
		ASN1Object doc = ASN1Object.decode(sCert, off,len, X509Certificate.type);
		if (doc == null) {
			throw new PkiException("bad cert der encode");
		}

		this.cert = new ASN1Data("Certificate",doc);
		this.encode = new byte[len];
		System.arraycopy(sCert,off,this.encode,0,len);
	}

	/**
	 * @return 证书der编码值(原始的拷贝值)
	 */
	public byte[] derEncode() {
		return this.encode;
	}

	/**
	 * Two certificates are equal exactly when their stored DER bytes match, which agrees with
	 * hashCode.
	 */
	@Override
	public boolean equals(Object that) {
		if (!(that instanceof X509Certificate)) {
			return false;
		}

		X509Certificate temp = (X509Certificate) that;
		return Arrays.equals(this.encode, temp.encode);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.encode);
	}

	public Sequence getASN1Object() {
		return (Sequence) this.cert.getValue();
	}

	/**
	 * @return 所有证书颁发者地址名(如果没有aia扩展，则抛出NonExistentException异常)
	 * @throws PkiException PkiException
	 */
	public String[] getCACertUrl() throws PkiException  {
		// 1.3.6.1.5.5.7.1.1 is the Authority Information Access extension. Only entries with
		// access method caIssuers (…48.2) and a URI location are collected. If none qualify,
		// NonExistentException is thrown rather than an empty array returned.
		Extensions exts = this.getExtensions();
		if (exts == null) {
			throw new NonExistentException("no extensions");
		}

		Extension ext = exts.get("1.3.6.1.5.5.7.1.1");
		if (ext == null) {
			throw new NonExistentException("no aia extension");
		}

		InfoAccessExtension aia = (InfoAccessExtension) ext.getExtensionObject();
		int count = aia.size();

		AccessDescription ad;
		List<String> result = new ArrayList<>();
		for (int i=0;i<count;i++) {
			ad = aia.get(i);
			if (ad.getAccessMethod().equals("1.3.6.1.5.5.7.48.2")) {
				GeneralName loc = ad.getAccessLocation();
				//6: uniformResourceIdentifier
				if (loc.getType() == GeneralName.URI_TYPE) {
					result.add(loc.getURI());
				}
			}
		}
		if (result.size() == 0) {
			throw new NonExistentException("no ca issuer url in aia extension");
		}
		return result.toArray(new String[0]);
	}

	/**
	 * @return 所有crl地址(如果没有crl扩展，则抛出NonExistentException异常)
	 * @throws PkiException PkiException
	 */
	public String[] getCRLUrl() throws PkiException  {
		List<String> result = new ArrayList<>();

		Extensions exts = this.getExtensions();
		if (exts == null) {
			throw new NonExistentException("no extensions");
		}

		Extension ext = exts.get("2.5.29.31");
		if (ext == null) {
			throw new NonExistentException("no crldp extension");
		}

		CRLDistributionPointsExtension crl = (CRLDistributionPointsExtension) ext.getExtensionObject();
		int count = crl.size();

		DistributionPoint dp;
		DistributionPointName dpn;
		GeneralNames gn;
		GeneralName loc;
		int nameCount;
		for (int i=0;i<count;i++) {
			dp = crl.get(i);
			dpn = dp.getDistributionPoint();
			if (dpn == null) {
				continue;
			}
			//0: fullName
			if (dpn.getType() != DistributionPointName.FULLNAME_TYPE) {
				continue;
			}

			gn = dpn.getFullName();
			nameCount = gn.size();
			for (int j=0;j<nameCount;j++) {
				loc = gn.get(j);
				//6: uniformResourceIdentifier
				if (loc.getType() == GeneralName.URI_TYPE) {
					result.add(loc.getURI());
				}
			}
		}

		if (result.size() == 0) {
			throw new NonExistentException("no crl url in crldp extension");
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Returns the same decoded sequence as getASN1Object.
	 */
	public Sequence getCertObject() {
		return (Sequence) this.cert.getValue();
	}

	/**
	 * @return 证书扩展对象(如果不存在扩展，返回null)
	 * @throws PkiException PkiException
	 */
	public Extensions getExtensions() throws PkiException {
		// Unlike the URL getters, this returns null when the certificate has no extensions field
		// instead of throwing.
		ASN1Object extsObject = this.cert.getValue("tbsCertificate.extensions.value");
		if (extsObject == null) {
			return null;
		}
		return new Extensions((SequenceOf) extsObject);
	}

	/**
	 * @return 内部签名算法标识
	 * @throws PkiException PkiException
	 */
	public AlgorithmIdentifier getInnerSignatureAlgorithmIdentifier() throws PkiException {
		ASN1Object ai = this.cert.getValue("tbsCertificate.signature");
		if (ai == null) {
			throw new PkiException("get inner signature algorithm fail");
		}
		return new AlgorithmIdentifier((Sequence) ai);
	}

	/**
	 * @return 颁发者dn
	 * @throws PkiException PkiException
	 */
	public X500Name getIssuer() throws PkiException {
		ASN1Object issuer = this.cert.getValue("tbsCertificate.issuer");
		if (issuer == null) {
			throw new PkiException("get issuer fail");
		}
		return new X500Name((SequenceOf) issuer);
	}

	/**
	 * @return 颁发者唯一值
	 */
	public BitString getIssuerUniqueID() {
		// Returns null when the optional field is absent; the same holds for getSubjectUniqueID.
		return (BitString) this.cert.getValue("tbsCertificate.issuerUniqueID.value");
	}

	/**
	 * @return 有效期截至日期
	 * @throws PkiException PkiException
	 */
	public Date getNotAfter() throws PkiException {
		ASN1Object time = this.cert.getValue("tbsCertificate.validity.notAfter");
		if (time == null) {
			throw new PkiException("get notAfter fail");
		}
		return new Time(time).getTime();
	}

	/**
	 * @return 有效期起始日期
	 * @throws PkiException PkiException
	 */
	public Date getNotBefore() throws PkiException {
		ASN1Object time = this.cert.getValue("tbsCertificate.validity.notBefore");
		if (time == null) {
			throw new PkiException("get notBefore fail");
		}
		return new Time(time).getTime();
	}

	/**
	 * @return ocsp url(如果没有aia扩展，则抛出NonExistentException异常)
	 * @throws PkiException PkiException
	 */
	public String getOcspUrl() throws PkiException  {
		Extensions exts = this.getExtensions();
		if (exts == null) {
			throw new NonExistentException("no extensions");
		}

		Extension ext = exts.get("1.3.6.1.5.5.7.1.1");
		if (ext == null) {
			throw new NonExistentException("no aia extension");
		}

		InfoAccessExtension aia = (InfoAccessExtension) ext.getExtensionObject();
		int count = aia.size();

		AccessDescription ad;
		GeneralName loc;
		for (int i=0;i<count;i++) {
			ad = aia.get(i);
			// Returns the first OCSP (…48.1) location that is a URI, even if more are listed.
			if (ad.getAccessMethod().equals("1.3.6.1.5.5.7.48.1")) {
				loc = ad.getAccessLocation();
				//6: uniformResourceIdentifier
				if (loc.getType() == GeneralName.URI_TYPE) {
					return loc.getURI();
				}
			}
		}
		throw new NonExistentException("no ocsp url in aia extension");
	}

	/**
	 * 获取外部签名算法ID
	 * @return 签名算法标识
	 * @throws PkiException  PkiException
	 */
	public AlgorithmIdentifier getOutterSignatureAlgorithmIdentifier() throws PkiException {
		ASN1Object ai = this.cert.getValue("signatureAlgorithm");
		if (ai == null) {
			throw new PkiException("get outter signature algorithm fail");
		}
		return new AlgorithmIdentifier((Sequence) ai);
	}

	/**
	 * @return 证书序列号
	 * @throws PkiException PkiException
	 */
	public byte[] getSerialNumber() throws PkiException {
		ASN1Object serialNumber = this.cert.getValue("tbsCertificate.serialNumber");
		if (serialNumber == null) {
			throw new PkiException("get serialNumber fail");
		}
		return ((net.belrerix.pki.encoding.asn1.Integer) serialNumber).getContentEncode();
	}

	/**
	 * @return 证书签名值
	 * @throws PkiException PkiException
	 */
	public byte[] getSignature() throws PkiException {
		ASN1Object sign = this.cert.getValue("signature");
		if (sign == null) {
			throw new PkiException("get signature fail");
		}
		BitString bs = (BitString)sign;
		// Only whole-byte signatures are accepted, because the bits are returned as a plain byte
		// array.
		if (bs.getUnusedBits() != 0) {
			throw new PkiException("signature's unusedBits is not zeor "+bs.getUnusedBits());
		}
		return bs.getValue();
	}

	/**
	 * Reads the algorithm both inside the TBS and outside it and demands that they be equal, so a
	 * certificate whose two copies disagree throws here. verifySignature also throws instead of
	 * returning false in that case.
	 */
	public AlgorithmIdentifier getSignatureAlgorithmIdentifier() throws PkiException {
		ASN1Object inner,outter;
		inner = this.cert.getValue("tbsCertificate.signature");
		if (inner == null) {
			throw new PkiException("get inner signature algorithm fail");
		}
		outter = this.cert.getValue("signatureAlgorithm");
		if (outter == null) {
			throw new PkiException("get outter signature algorithm fail");
		}
		if (!inner.equals(outter)) {
			throw new PkiException("inner and outter signature algorithm differ");
		}
		return new AlgorithmIdentifier((Sequence) inner);
	}

	/**
	 * @return 使用者dn
	 * @throws PkiException PkiException
	 */
	public X500Name getSubject() throws PkiException {
		ASN1Object subject = this.cert.getValue("tbsCertificate.subject");
		if (subject == null) {
			throw new PkiException("get subject fail");
		}
		return new X500Name((SequenceOf) subject);
	}

	/**
	 * @return 使用者公钥信息
	 * @throws PkiException PkiException
	 */
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() throws PkiException {
		ASN1Object spki = this.cert.getValue("tbsCertificate.subjectPublicKeyInfo");
		if (spki == null) {
			throw new PkiException("get subjectPublicKeyInfo fail");
		}
		return new SubjectPublicKeyInfo((Sequence) spki);
	}

	/**
	 * @return 使用者唯一值
	 */
	public BitString getSubjectUniqueID() {
		return (BitString) this.cert.getValue("tbsCertificate.subjectUniqueID.value");
	}

	/**
	 * @return 证书tbs der编码值
	 * @throws PkiException PkiException
	 */
	public byte[] getTbs() throws PkiException {
		ASN1Object tbs = this.cert.getValue("tbsCertificate");
		if (tbs == null) {
			throw new PkiException("get tbsCertificate fail");
		}
		return tbs.encode();
	}

	/**
	 * @return 证书版本号
	 * @throws PkiException PkiException
	 */
	public int getVersion() throws PkiException {
		// Returns the encoded number, to be compared with V1..V3. Returns V1 when the version field
		// is absent.
		ASN1Object ver = this.cert.getValue("tbsCertificate.version.value");
		if (ver == null) {
			return X509Certificate.V1;
		}
		return ((net.belrerix.pki.encoding.asn1.Integer) ver).getIntegerValue();
	}

	/**
	 * @return 证书是否在有效期内,检查系统当前时间
	 * @throws PkiException PkiException
	 */
	public boolean isInValidity() throws PkiException {
		return this.isInValidity(new Date());
	}

	/**
	 * @param time 判断是否在证书此是否在有效期，的时间
	 * @return 证书是否在有效期内,检查指定时间
	 * @throws PkiException PkiException
	 */
	public boolean isInValidity(final Date time) throws PkiException {
		// Both ends are inclusive: a time equal to notBefore or to notAfter counts as valid. A
		// null time throws NullPointerException.
		if (time.before(this.getNotBefore())) {
			return false;
		}
		return !time.after(this.getNotAfter());
	}

	/**
	 * @return 该证书是否是rsa证书
	 */
	public boolean isRSA() {
		try {
			// Accepts rsaEncryption, RSAES-OAEP and RSASSA-PSS key OIDs from PKCS#1. Any failure
			// reading the key info yields false.
			AlgorithmIdentifier ai = this.getSubjectPublicKeyInfo().getAlgorithm();
			String oid = ai.getOid();
			if (oid.equals("1.2.840.113549.1.1.1")) {
				return true;
			}
			if (oid.equals("1.2.840.113549.1.1.7")) {
				return true;
			}
			if (oid.equals("1.2.840.113549.1.1.10")) {
				return true;
			}

			return false;
		} catch (Exception ignored) {
			//这里不抛异常，因为不成功就是false
			return false;
		}
	}

	/**
	 * @return 该证书是否是sm2证书
	 */
	public boolean isSM2() {
		try {
			return this.getSubjectPublicKeyInfo().isSM2();
		} catch (Exception ignored) {
			//这里不抛异常，因为不成功就是false
			return false;
		}
	}

	/**
	 * @return 证书pem字串
	 */
	public String pemEncode() {
		return Base64.pemEncode("CERTIFICATE", this.encode);
	}

	/**
	 * 验证该证书的签名值
	 * @param signer 签名验证器
	 * @param pk issuer使用的公钥
	 * @return true验证成功，false验证失败
	 * @throws PkiException PkiException
	 */
	public boolean verifySignature(final Verifible signer,final PublicKey pk) throws PkiException {
		// The signature is checked over the re-encoded TBS taken from the decoded tree, not over a
		// slice of encode.
		byte[] tbs = this.getTbs();
		byte[] sign = this.getSignature();
		return signer.verify(pk, this.getSignatureAlgorithmIdentifier(), tbs, 0, tbs.length, sign);
	}
}
