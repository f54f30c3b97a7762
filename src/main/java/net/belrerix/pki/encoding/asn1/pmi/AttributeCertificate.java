/*
 * Parses an attribute certificate from bare base64 text, PEM text or DER bytes into an ASN1Data
 * tree, and keeps the DER bytes for derEncode and pemEncode. Getters read fields by dotted path,
 * such as "acinfo.holder", and wrap them in typed classes. A missing required field throws
 * PkiException, while the optional issuerUniqueID and extensions give null. verify passes the
 * re-encoded acinfo, the signature bytes and the algorithm to a caller-supplied Verifible; the
 * inner and outer algorithms must agree. Validity and issuer-name checks read the same tree.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public class AttributeCertificate {
	/**
	 * AttCertVersion v2, encoded as 1.
	 */
	public static final int V2 = 1;

	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("AttributeCertificate");

	private ASN1Data cert;
	private byte[] encode;

	public AttributeCertificate(String pem) throws PkiException {
		init(pem);
	}

	/**
	 * Unlike the byte and text paths, which copy the input bytes, this path re-encodes the given
	 * Sequence to fill encode.
	 */
	public AttributeCertificate(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not AttributeCertificate");
		this.cert = new ASN1Data("AttributeCertificate", seq);
		this.encode = this.cert.encode();
	}

	public AttributeCertificate(byte[] encode) throws PkiException {
		init(encode, 0, encode.length);
	}

	public AttributeCertificate(byte[] encode, int offset, int length)
			throws PkiException {
		init(encode, offset, length);
	}

	public static AttributeCertificate decode(byte[] encode) throws PkiException {
		return new AttributeCertificate(encode);
	}

	/**
	 * <code>
	 * AttributeCertificate ::= SEQUENCE {
	 * acinfo               AttributeCertificateInfo,
	 * signatureAlgorithm   AlgorithmIdentifier,
	 * signatureValue       BIT STRING 
	 * }
	 * 
	 * AttributeCertificateInfo ::= SEQUENCE {
	 * version              AttCertVersion, -- version is v2
	 * holder               Holder,
	 * issuer               AttCertIssuer,
	 * signature            AlgorithmIdentifier,
	 * serialNumber         CertificateSerialNumber,
	 * attrCertValidityPeriod   AttCertValidityPeriod,
	 * attributes           SEQUENCE OF Attribute,
	 * issuerUniqueID       UniqueIdentifier OPTIONAL,
	 * extensions           Extensions OPTIONAL 
	 * }
	 * </code>
	 */
	public static SequenceType getASN1Type() {
		return type;
	}

	/**
	 * Dispatches on the first character. 'M' is taken as bare base64 of DER, because a DER
	 * SEQUENCE starts with 0x30, whose top six bits 001100 are 12, the base64 digit 'M'. '-' is
	 * taken as PEM armor labelled ATTRIBUTE CERTIFICATE. Anything else, including leading
	 * whitespace, is rejected.
	 */
	private void init(String pem) throws PkiException {
		if (pem == null || pem.length() == 0)
			throw new PkiException("bad input param");
		
		byte[] data = null;
		int dataLen = 0;
		char ch = pem.charAt(0);
		if (ch == 'M') {
			// der
			data = Base64.decode(true, pem);
			dataLen = data.length;
		} else if(ch == '-') {
			// pem
			data = Base64.pemDecode("ATTRIBUTE CERTIFICATE", pem);
			dataLen = data.length;			
		} else {
			throw new PkiException("bad cert encode");
		}
		initDer(data, 0, dataLen);
	}

	/**
	 * offset must be non-negative, length positive, and offset + length must fit in the array. For
	 * example, offset 95 with length 10 in a 100-byte array is rejected. 0x30, the DER SEQUENCE
	 * tag, is decoded in place. 'M' and '-' mean the bytes are text, which is read as UTF-8 and
	 * then handled as in the String path.
	 */
	private void init(byte[] encode, int offset, int length)
			throws PkiException {
		if (encode == null || offset < 0 || length <= 0)
			throw new PkiException("bad input param");
		
		if (offset + length > encode.length)
			throw new PkiException("bad input param");
		
		byte[] data = null;
		int dataLen = 0;
		if (encode[offset] == 0x30) {
			// der
			initDer(encode, offset, length);
		} else if(encode[offset] == 'M') {
			String pem = null;
			try {
				pem = new String(encode, offset, length, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("bad attrcert encode");
			}
			data = Base64.decode(true, pem);
			dataLen = data.length;
			initDer(data, 0, dataLen);
		} else if(encode[offset] == '-') {
			String pem = null;
			try {
				pem = new String(encode, offset, length, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("bad attrcert encode");
			}
			data = Base64.pemDecode("ATTRIBUTE CERTIFICATE", pem);
			dataLen = data.length;
			initDer(data, 0, dataLen);
		} else {
			throw new PkiException("bad attrcert encode");
		}
	}

	/**
	 * Decodes only the given slice against the AttributeCertificate type, and treats a null result
	 * as bad DER.
	 */
	private void initDer(byte[] encode, int offset, int length)
			throws PkiException {
		ASN1Object obj = ASN1Object.decode(encode, offset, length,
				getASN1Type());
		if (null == obj)
			throw new PkiException("bad attrcert der encode");
		this.cert = new ASN1Data("AttributeCertificate", obj);
		// Copies just the slice, so encode holds exactly the certificate even when the input array
		// has bytes around it. Later changes to the caller's array don't alter derEncode or
		// pemEncode output.
		this.encode = new byte[length];
		System.arraycopy(encode, offset, this.encode, 0, length);
	}

	/**
	 * Returns the stored array itself, not a copy, so any change to it also changes later
	 * pemEncode output.
	 */
	public byte[] derEncode() {
		return this.encode;
	}

	public ASN1Object getASN1Object() {
		return this.cert.getValue();
	}

	/**
	 * Absence throws, since attributes is a required field. Each element is cast to Sequence and
	 * wrapped as an Attribute.
	 */
	public ArrayList<Attribute> getAttributes() throws PkiException {
		ASN1Object att = this.cert.getValue("acinfo.attributes");
		if (null == att)
			throw new PkiException("get attributes algorithm fail");
		ArrayList<Attribute> ret = new ArrayList<Attribute>();
		SequenceOf seqof = (SequenceOf)att;
		for (int i = 0, size = seqof.size(); i < size; i++)
			ret.add(new Attribute((Sequence)seqof.get(i)));
		return ret;
	}

	/**
	 * extensions is OPTIONAL in the schema, so absence gives null instead of an exception.
	 */
	public Extensions getExtensions() throws PkiException {
		ASN1Object ext = cert.getValue("acinfo.extensions");
		if (ext == null)
			return null;
		return new Extensions((SequenceOf) ext);
	}

	public Holder getHolder() throws PkiException {
		ASN1Object holder = this.cert.getValue("acinfo.holder");
		if (null == holder)
			throw new PkiException("get holder fail");
		return new Holder((Sequence) holder);
	}

	/**
	 * Reads the algorithm copy inside acinfo, which is covered by the signature.
	 * getOutterSignatureAlgorithmIdentifier reads the copy outside it.
	 */
	public AlgorithmIdentifier getInnerSignatureAlgorithmIdentifier()
			throws PkiException {
		ASN1Object sigAlg = this.cert
				.getValue("acinfo.signature");
		if (null == sigAlg)
			throw new PkiException("get inner signature algorithm fail");
		return new AlgorithmIdentifier((Sequence) sigAlg);
	}

	public AttCertIssuer getIssuer() throws PkiException {
		ASN1Object issuer = this.cert.getValue("acinfo.issuer");
		if (null == issuer)
			throw new PkiException("get issuer fail");
		return new AttCertIssuer(issuer);
	}

	public BitString getIssuerUniqueID() {
		ASN1Object uid = this.cert.getValue("acinfo.issuerUniqueID");
		if (uid == null)
			return null;
		return (BitString) uid;
	}

	public Date getNotAfter() throws PkiException {
		ASN1Object obj = cert
				.getValue("acinfo.attrCertValidityPeriod.notAfterTime");
		if (null == obj)
			throw new PkiException("get notAfter fail");
		return ((GeneralizedTime) obj).getTime();
	}

	public Date getNotBefore() throws PkiException {
		ASN1Object obj = cert
				.getValue("acinfo.attrCertValidityPeriod.notBeforeTime");
		if (null == obj)
			throw new PkiException("get notBefore fail");
		return ((GeneralizedTime) obj).getTime();
	}

	public AlgorithmIdentifier getOutterSignatureAlgorithmIdentifier()
			throws PkiException {
		ASN1Object sigAlg = this.cert.getValue("signatureAlgorithm");
		if (null == sigAlg)
			throw new PkiException("get outter signature algorithm fail");
		return new AlgorithmIdentifier((Sequence) sigAlg);
	}

	/**
	 * Returns the raw content octets, not a number, so a leading 0x00 byte is kept.
	 * ACClearAttrs.match relies on this exact form for its byte comparison.
	 */
	public byte[] getSerialNumber() throws PkiException {
		ASN1Object ser = cert.getValue("acinfo.serialNumber");
		if (null == ser)
			throw new PkiException("get serialNumber fail");
		return ((net.belrerix.pki.encoding.asn1.Integer) ser).getContentEncode();
	}

	/**
	 * 获取证书签名所采用的签名算法(标识内部和外部签名算法)。
	 * 
	 * @return 签名算法
	 * @exception PkiException
	 */
	public AlgorithmIdentifier getSignatureAlgorithmIdentifier()
			throws PkiException {
		ASN1Object innerSigAlg = this.cert
				.getValue("acinfo.signature");
		if (null == innerSigAlg)
			throw new PkiException("get inner signature algorithm fail");
		ASN1Object outterSigAlg = this.cert.getValue("signatureAlgorithm");
		if (null == outterSigAlg)
			throw new PkiException("get outter signature algorithm fail");
		// The two copies are compared with ASN1Object.equals, and a mismatch throws instead of
		// choosing one. verify therefore never runs with disagreeing algorithms.
		if (!innerSigAlg.equals(outterSigAlg))
			throw new PkiException("inner and outter signature algorithm differ");
		return new AlgorithmIdentifier((Sequence) innerSigAlg);
	}

	/**
	 * Only whole-byte signatures are accepted. A bit string with, say, 3 unused bits throws
	 * instead of returning its padded bytes.
	 */
	public byte[] getSignatureValue() throws PkiException {
		ASN1Object sigValue = this.cert.getValue("signatureValue");
		if (null == sigValue)
			throw new PkiException("get signatureValue fail");
		BitString sv = (BitString) sigValue;
		if (sv.getUnusedBits() != 0)
			throw new PkiException("signature's unusedBits is not zeor "
					+ sv.getUnusedBits());
		return sv.getValue();
	}

	/**
	 * The bytes come from re-encoding the decoded acinfo node, not from slicing the stored DER.
	 * verify hands these bytes to the verifier as the signed data.
	 */
	public byte[] getTbs() throws PkiException {
		ASN1Object tbs = this.cert.getValue("acinfo");
		if (null == tbs)
			throw new PkiException("get acinfo fail");
		return tbs.encode();
	}

	/**
	 * Throws for a v1-form issuer, because getV2Form returns null in that case.
	 */
	public GeneralNames getV2IssuerName() throws PkiException {
		V2Form form = getIssuer().getV2Form();
		if (null == form)
			throw new PkiException("issuer not V2Form");
		return form.getIssuerName();
	}

	/**
	 * Returns the encoded number as is: a v2 certificate reads 1, matching the V2 constant.
	 */
	public int getVersion() throws PkiException {
		ASN1Object v = this.cert.getValue("acinfo.version");
		if (null == v)
			throw new PkiException("get version fail");
		return ((net.belrerix.pki.encoding.asn1.Integer) v).getIntegerValue();
	}

	/**
	 * 检查当前时间是否在Attribute Cert有效期内。
	 * 
	 * @return 有效性
	 * @exception PkiException
	 */
	public boolean isInValidity() throws PkiException {
		Date now = new Date();
		return isInValidity(now);
	}

	/**
	 * 在指定时间点，检测Attribute Cert是否在有效期内。
	 * 
	 * @param date
	 *            指定的时间
	 * @return 有效性
	 * @exception PkiException
	 */
	public boolean isInValidity(Date date) throws PkiException {
		// Both bounds are inclusive, because only strictly before notBefore or strictly after
		// notAfter fails. A date equal to either bound is valid. Each getter call re-reads the
		// tree and may throw.
		if (date.before(getNotBefore()))
			return false;
		else if (date.after(getNotAfter()))
			return false;
		return true;
	}

	/**
	 * Compares the single directory-name issuer with the certificate's subject. A null
	 * certificate, a v1 issuer, more than one issuer name, a non-directory name, or any
	 * PkiException gives false.
	 */
	public boolean matchIssuerName(X509Certificate cert) {
		if (cert == null)
			return false;
		try {
			GeneralNames names = getV2IssuerName();
			if (null == names)
				return false;
			if (names.size() != 1)
				return false;
			GeneralName name = names.get(0);
			// 4 = directoryName
			if (name.getType() != GeneralName.DIRECTORYNAME_TYPE)
				return false;
			return name.getDirectoryName().equals(cert.getSubject());
		} catch (PkiException e) {
			return false;
		}
	}

	public String pemEncode() {
		return Base64.pemEncode("ATTRIBUTE CERTIFICATE", this.encode);
	}

	/**
	 * getTbs, getSignatureValue and getSignatureAlgorithmIdentifier run in that order, and each
	 * can throw before the verifier is reached. The whole tbs array is passed as the signed range.
	 */
	public boolean verify(Verifible verifier, PublicKey pk) throws PkiException {
		byte[] tbs = getTbs();
		byte[] sv = getSignatureValue();
		return verifier.verify(pk, getSignatureAlgorithmIdentifier(), tbs, 0,
				tbs.length, sv);
	}
}
