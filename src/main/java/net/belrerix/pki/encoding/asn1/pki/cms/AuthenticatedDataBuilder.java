/*
 * Builds a CMS AuthenticatedData structure. The caller sets content, recipient certificates, a MAC
 * algorithm and pluggable MAC, hash, random, key-agreement, KDF and key-wrap implementations
 * through chained setters, then calls mac(). mac() validates the setup and draws a fresh random
 * MAC key. It computes the MAC over either the raw content or the encoded authenticated attributes
 * that carry the content digest, then encrypts or wraps that same key for every recipient.
 * Certificates are sorted on entry into a key-transport list or a key-agreement list, each with a
 * parallel list of identifier types. setMacAlgorithm resets the key length, so setMacKeyLength
 * must be called after it.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.IKeyAgreement;
import net.belrerix.pki.encoding.asn1.pki.IKeyWrap;
import net.belrerix.pki.encoding.asn1.pki.IMac;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEPublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.PublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * AuthenticatedData 的生成类
 * 使用本类，您可以生成一个AuthenticatedData。
 * macValue的生成交由一个实现IMac接口的类来完成。
 */
public final class AuthenticatedDataBuilder {
	public final static int HMAC_SHA1 = 1;
	public final static int HMAC_SHA224 = 2;
	public final static int HMAC_SHA256 = 3;
	public final static int HMAC_SHA384 = 4;
	public final static int HMAC_SHA512 = 5;
	public final static int HMAC_SHA3_224 = 6;
	public final static int HMAC_SHA3_256 = 7;
	public final static int HMAC_SHA3_384 = 8;
	public final static int HMAC_SHA3_512 = 9;
	public final static int HMAC_SM3 = 10;
	
	public final static int ISSUER_SN_TYPE = 1;
	public final static int SUBJECT_KEYID_TYPE = 2;

	/**
	 * Bytes that are MACed or digested; setContent(byte[]) stores the caller's array itself, so
	 * later changes to that array show up in the output.
	 */
	private byte[] content;
	private ArrayList<X509Certificate> certs;
	private Hashable hasher;
	private IKeyAgreement keyAgreementObj;
	private IKeyWrap keywrapObj;
	private IKDF kdfObj;
	/**
	 * One of the HMAC_* constants, or -1 until setMacAlgorithm is called; checkCompleteness
	 * rejects a negative value.
	 */
	private int macAlgo;
	private IMac macObj;
	/**
	 * Length handed to the random generator for the MAC key; -1 until set, and checkCompleteness
	 * rejects zero or less.
	 */
	private int macKeyLength;
	private ArrayList<Attribute> authAttrs;
	private ArrayList<Attribute> unauthAttrs;
	private AlgorithmIdentifier digestAlgorithm;
	private SecureRandomGenerator randGenerator;
	private String contentType;
	/**
	 * certIdTypes.get(i) is the identifier type for certs.get(i); addCert grows both lists
	 * together, and getRecipientInfos reads them by the same index.
	 */
	private ArrayList<Integer> certIdTypes;
	private ArrayList<X509Certificate> keyAgreementCerts;
	/**
	 * Parallel to keyAgreementCerts in the same way certIdTypes is parallel to certs.
	 */
	private ArrayList<Integer> keyAgreementCertIdTypes;
	/**
	 * Left null until the first key-transport recipient is built, then defaulted and kept.
	 */
	private PublicKeyEncrypter publicKeyEncrypter;
	private boolean useCMSAlgorithmProtection;
	
	public AuthenticatedDataBuilder() {
		certIdTypes = new ArrayList<Integer>();
		certs = new ArrayList<X509Certificate>();
		macAlgo = -1;
		macKeyLength = -1;
		authAttrs = new ArrayList<Attribute>();
		unauthAttrs = new ArrayList<Attribute>();
		contentType = "1.2.840.113549.1.7.1";
		keyAgreementCertIdTypes = new ArrayList<Integer>();
		keyAgreementCerts = new ArrayList<X509Certificate>();
		useCMSAlgorithmProtection = false;
	}
	
	/**
	 * Runs first in mac(), so no key is drawn and no recipient is built for an incomplete builder.
	 * A digest algorithm is required only when authenticated attributes will exist. The three
	 * key-agreement implementations are required only when at least one key-agreement certificate
	 * was added.
	 */
	private void checkCompleteness() throws PkiException {
		if (certs.size() == 0 && keyAgreementCerts.size() == 0)
			throw new PkiException("no recipientInfos");
		if (macAlgo < 0)
			throw new PkiException("no macAlgorithm");
		if (macKeyLength <= 0)
			throw new PkiException("bad macKeyLength");
		if (macObj == null)
			throw new PkiException("no mac implement");
		if (content == null)
			throw new PkiException("no content");
		if (hasAuthAttribute() && digestAlgorithm == null)
			throw new PkiException("no digestAlgorithm");
		if (keyAgreementCerts.size() > 0) {
			if (keyAgreementObj == null)
				throw new PkiException("no keyAgreementObj");
			if (kdfObj == null)
				throw new PkiException("no kdfObj");
			if (keywrapObj == null)
				throw new PkiException("no keywrapObj");
		}
	}
	
	private byte[] genKey() throws PkiException {
		return randGenerator.generate(macKeyLength);
	}
	
	/**
	 * 获得一个AuthenticatedData的生成器类实例
	 * @return	新的生成器实例
	 */
	public static AuthenticatedDataBuilder getInstance() {
		return new AuthenticatedDataBuilder();
	}

	private RecipientInfo getKeyAgreementRecipientInfo(int certIdType, X509Certificate cert, byte[] key) throws PkiException {
		// Each key-agreement recipient gets its own fresh 32 bytes of user keying material, even
		// though all share one MAC key.
		byte[] ukm = randGenerator.generate(32);
		AlgorithmIdentifier kea = getKeyAgreementkeyEncryptionAlgorithm();
		KeyAgreeRecipientInfo k = KeyAgreeRecipientInfo.buildECCKeyAgreeRecipientInfo(keyAgreementObj, kdfObj, keywrapObj, key, ukm, kea, cert, certIdType);
		return RecipientInfo.newKari(k);
	}

	/**
	 * Chooses the key-encryption algorithm from macAlgo: an outer key-agreement OID whose
	 * parameter is the key-wrap AlgorithmIdentifier. SHA-2 and SHA-3 variants of the same size
	 * share one pair; for example, HMAC_SHA3_384 gets the same pair as HMAC_SHA384. Any other
	 * value, HMAC_SM3 included, throws.
	 */
	private AlgorithmIdentifier getKeyAgreementkeyEncryptionAlgorithm() throws PkiException {
		// oid1：密钥协商方案；oid2：密钥包装算法
		String oid1, oid2;
		switch (macAlgo) {
		case HMAC_SHA1:
			oid1 = "1.3.133.16.840.63.0.2";
			oid2 = "2.16.840.1.101.3.4.1.5";
			break;
		case HMAC_SHA224:
		case HMAC_SHA3_224:
			oid1 = "1.3.132.1.11.0";
			oid2 = "2.16.840.1.101.3.4.1.5";
			break;
		case HMAC_SHA256:
		case HMAC_SHA3_256:
			oid1 = "1.3.132.1.11.1";
			oid2 = "2.16.840.1.101.3.4.1.5";
			break;
		case HMAC_SHA384:
		case HMAC_SHA3_384:
			oid1 = "1.3.132.1.11.2";
			oid2 = "2.16.840.1.101.3.4.1.25";
			break;
		case HMAC_SHA512:
		case HMAC_SHA3_512:
			oid1 = "1.3.132.1.11.3";
			oid2 = "2.16.840.1.101.3.4.1.45";
			break;
		default:
			throw new PkiException("unknown algo");
		}
		AlgorithmIdentifier ai = AlgorithmIdentifier.CreateAlgorithmIdentifier(oid2);
		return new AlgorithmIdentifier(oid1, ai.getASN1Object());
	}

	/**
	 * Maps macAlgo to the identifier that is passed both to the MAC implementation and into the
	 * output; only the four HMAC-SHA2 entries are built with a NULL parameter.
	 */
	private AlgorithmIdentifier getMacAlgorithm() throws PkiException {
		switch (macAlgo) {
		case HMAC_SHA1:
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.6.1.5.5.8.1.2");
		case HMAC_SHA224:
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.8");
		case HMAC_SHA256:
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.9");
		case HMAC_SHA384:
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.10");
		case HMAC_SHA512:
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.11");
		case HMAC_SHA3_224:
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.13");
		case HMAC_SHA3_256:
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.14");
		case HMAC_SHA3_384:
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.15");
		case HMAC_SHA3_512:
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.16");
		case HMAC_SM3:
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.401.3.1");
		default:
			throw new PkiException("unsupport mac Algorithm");
		}
	}
	
	/**
	 * Default key lengths: 32 for the SHA-1, 224, 256 and SM3 entries, 48 for 384 and 64 for 512;
	 * -1 marks an unknown value so that setMacAlgorithm can reject it.
	 */
	private int getMacKeyLength(int macAlgo) {
		switch (macAlgo) {
		case HMAC_SHA1:
		case HMAC_SHA224:
		case HMAC_SHA256:
		case HMAC_SHA3_224:
		case HMAC_SHA3_256:
		case HMAC_SM3:
			return 32;
		case HMAC_SHA384:
		case HMAC_SHA3_384:
			return 48;
		case HMAC_SHA512:
		case HMAC_SHA3_512:
			return 64;
		default:
			return -1;
		}
	}

	private RecipientInfo getRecipientInfo(int certIdType, X509Certificate cert, byte[] key) throws PkiException {
		if (publicKeyEncrypter == null)
			publicKeyEncrypter = new JCEPublicKeyEncrypter();
		return new RecipientInfo(new KeyTransRecipientInfo(certIdType, cert, key, publicKeyEncrypter).getASN1Object());
	}

	/**
	 * Key-transport recipients come first, then key-agreement recipients, each in the order added;
	 * every one receives the same MAC key.
	 */
	private RecipientInfos getRecipientInfos(byte[] key) throws PkiException {
		int count = certs.size();
		RecipientInfos r = new RecipientInfos();
		for (int i = 0; i < count; ++i) {
			r.add(getRecipientInfo(certIdTypes.get(i), certs.get(i), key));
		}
		count = keyAgreementCerts.size();
		for (int i = 0; i < count; ++i) {
			r.add(getKeyAgreementRecipientInfo(keyAgreementCertIdTypes.get(i), keyAgreementCerts.get(i), key));
		}
		return r;
	}

	private int getVersion() {
		return 0;
	}
	
	/**
	 * Authenticated attributes are needed when the content type differs from the default, when
	 * algorithm protection is on, or when the caller added any. This choice decides whether the
	 * MAC covers the content or the attributes, and whether a digest algorithm is required.
	 */
	private boolean hasAuthAttribute() {
		if (!contentType.equals("1.2.840.113549.1.7.1"))
			return true;
		if (useCMSAlgorithmProtection)
			return true;
		if (authAttrs.size() != 0)
			return true;
		return false;
	}
	
	private boolean hasCert(X509Certificate cert, int certIdType) {
		for (int i = 0; i < certs.size(); ++i) {
			// Only a match on both the certificate and the identifier type counts as a duplicate;
			// the same certificate with the other type is added again.
			if (certs.get(i).equals(cert) && certIdTypes.get(i) == certIdType)
				return true;
		}
		return false;
	}
	
	private boolean hasKeyAgreementCert(X509Certificate cert, int certIdType) {
		for (int i = 0; i < keyAgreementCerts.size(); ++i) {
			if (keyAgreementCerts.get(i).equals(cert) && keyAgreementCertIdTypes.get(i) == certIdType)
				return true;
		}
		return false;
	}
	
	/**
	 * A certificate with no extensions or no key-usage extension counts as a key-transport
	 * certificate, so such certificates never reach the key-agreement list. A PkiException while
	 * reading extensions is swallowed and yields false.
	 */
	private boolean isEncCert(X509Certificate cert) {
		try {
			Extensions es = cert.getExtensions();
			if (es == null)
				return true;
			Extension e = es.get("2.5.29.15");
			if (e == null)
				return true;
			NamedBitStringExtension ku = (NamedBitStringExtension)e.getExtensionObject();
			// keyUsage 的 keyEncipherment 位
			if (ku.isSet(2))
				return true;
		}
		catch (PkiException e) {
		}
		return false;
	}
	
	/**
	 * Same rules as isEncCert, but tested only after isEncCert has returned false, and it checks
	 * bit 4 instead of bit 2.
	 */
	private boolean isKeyAgreementCert(X509Certificate cert) {
		try {
			Extensions es = cert.getExtensions();
			if (es == null)
				return true;
			Extension e = es.get("2.5.29.15");
			if (e == null)
				return true;
			NamedBitStringExtension ku = (NamedBitStringExtension)e.getExtensionObject();
			// keyUsage 的 keyAgreement 位
			if (ku.isSet(4))
				return true;
		}
		catch (PkiException e) {
		}
		return false;
	}

	private Attribute toAlgorithmProtectionAttribute(AlgorithmIdentifier digestAlgo, AlgorithmIdentifier macAlgo) throws PkiException {
		CMSAlgorithmProtection ap = CMSAlgorithmProtection.newMacAlgorithmProtection(digestAlgo, macAlgo);
		return new Attribute("1.2.840.113549.1.9.52", ap.getASN1Object());
	}
	
	private Attributes toAuthAttributes() {
		if (!hasAuthAttribute())
			return null;
		// Copies the user attributes into a new container on each call, so the attributes that
		// mac() appends never land in the authAttrs field and a second mac() does not duplicate
		// them.
		Attributes attributes = new Attributes(true);
		for (Attribute a : authAttrs) {
			attributes.add(a);
		}
		return attributes;
	}
	
	private Attributes toUnauthAttrs() {
		// Returns null rather than an empty set when no unauthenticated attributes were added.
		if (unauthAttrs.size() == 0)
			return null;
		Attributes attrs = new Attributes();
		for (Attribute a : unauthAttrs) {
			attrs.add(a);
		}
		return attrs;
	}
	
	/**
	 * 添加一个认证属性
	 * @return	本生成器实例
	 */
	public AuthenticatedDataBuilder addAuthAttributes(Attribute attr) {
		authAttrs.add(attr);
		return this;
	}

	/**
	 * 增加证书
	 * 使用issuer和sn做证书标识。
	 * @param cert
	 * @return	本生成器实例
	 */
	public AuthenticatedDataBuilder addCert(X509Certificate cert) throws PkiException {
		return addCert(cert, ISSUER_SN_TYPE);
	}
	
	/**
	 * 增加证书
	 * @param cert
	 * @param certIdType	ISSUER_SN_TYPE：使用issuer和sn做证书标识；
	 * 						SUBJECT_KEYID_TYPE：使用subjectKeyId做证书标识。
	 * @return	本生成器实例
	 */
	public AuthenticatedDataBuilder addCert(X509Certificate cert, int certIdType) throws PkiException {
		// Checks run in this order: identifier type, then validity period, then key usage. A
		// certificate that allows key transport goes to that list even if it also allows key
		// agreement.
		if (certIdType != ISSUER_SN_TYPE && certIdType != SUBJECT_KEYID_TYPE)
			throw new PkiException("bad certIdType");
		if (!cert.isInValidity())
			throw new PkiException("cert is not in validity");
		if (isEncCert(cert)) {
			if (!hasCert(cert, certIdType)) {
				certIdTypes.add(new Integer(certIdType));
				certs.add(cert);
			}
		}
		else if (isKeyAgreementCert(cert)) {
			if (!hasKeyAgreementCert(cert, certIdType)) {
				keyAgreementCertIdTypes.add(new Integer(certIdType));
				keyAgreementCerts.add(cert);
			}
		}
		else {
			throw new PkiException("not encrypt certificate");
		}
		return this;
	}
	
	/**
	 * 添加一个非认证属性
	 * @return	本生成器实例
	 */
	public AuthenticatedDataBuilder addUnauthAttributes(Attribute attr) {
		unauthAttrs.add(attr);
		return this;
	}
	
	/**
	 * 生成AuthenticatedData
	 * @return				AuthenticatedData类实例。
	 * @throws PkiException
	 */
	public AuthenticatedData mac() throws PkiException {
		checkCompleteness();
		// The default random source is created after validation and kept for later calls.
		if (randGenerator == null)
			randGenerator = JCESecureRandomGenerator.getInstance();
		int version = getVersion();
		byte[] key = genKey();
		AlgorithmIdentifier macAlgorithm = getMacAlgorithm();
		Attributes authAttrs = toAuthAttributes();
		byte[] msg = null;
		int len = 0;
		// With no authenticated attributes, the MAC is taken directly over the content bytes.
		if (authAttrs == null) {
			msg = content;
			len = content.length;
		}
		else {
			if (hasher == null)
				hasher = new JCEHasher();
			// With attributes, the content is digested and the MAC covers the encoded attribute
			// set instead, which binds the content through its digest.
			byte[] digest = hasher.hash(digestAlgorithm, content, 0, content.length);
			// The content-type and digest attributes are appended after the user attributes, and
			// the protection attribute comes last, pairing the digest algorithm with the chosen
			// MAC algorithm.
			authAttrs.add(new Attribute("1.2.840.113549.1.9.3", new ObjectIdentifier(contentType)));
			authAttrs.add(new Attribute("1.2.840.113549.1.9.4", new OctetString(digest)));
			if (useCMSAlgorithmProtection) {
				authAttrs.add(toAlgorithmProtectionAttribute(digestAlgorithm, macAlgorithm));
			}
			// These encoded bytes are what gets MACed, and the same Attributes object goes into
			// AuthenticatedData, so it must not change between here and the return.
			msg = authAttrs.getASN1Object().encode();
			len = msg.length;
		}
		byte[] value = macObj.mac(macAlgorithm, key, msg, 0, len);
		EncapsulatedContentInfo eci = new EncapsulatedContentInfo(contentType, content);
		// Recipient infos must be built before the key is zeroed, because they encrypt or wrap
		// this key.
		RecipientInfos recipientInfos = getRecipientInfos(key);
		Arrays.fill(key, (byte)0);
		// digestAlgorithm may still be null here when no authenticated attributes exist.
		return new AuthenticatedData(version, null, recipientInfos, macAlgorithm, digestAlgorithm, eci, authAttrs, value, toUnauthAttrs());
	}
	
	public AuthenticatedDataBuilder setContent(byte[] content) {
		this.content = content;
		return this;
	}
	
	public AuthenticatedDataBuilder setContent(byte[] content, int off, int len) {
		// Copies len bytes starting at off, so later changes to the caller's array do not affect
		// the content.
		this.content = new byte[len];
		System.arraycopy(content, off, this.content, 0, len);
		return this;
	}
	
	public AuthenticatedDataBuilder setContentType(String contentType) {
		new ObjectIdentifier(contentType); //验证contentType是否有效
		this.contentType = contentType;
		return this;
	}
	
	public AuthenticatedDataBuilder setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
		return this;
	}
	
	public AuthenticatedDataBuilder setHasher(Hashable hasher) {
		this.hasher = hasher;
		return this;
	}
	
	public AuthenticatedDataBuilder setKDFImplement(IKDF kdfObj) {
		this.kdfObj = kdfObj;
		return this;
	}
	
	public AuthenticatedDataBuilder setKeyAgreementImplement(IKeyAgreement keyAgreementObj) {
		this.keyAgreementObj = keyAgreementObj;
		return this;
	}
	
	public AuthenticatedDataBuilder setKeyWrapImplement(IKeyWrap keywrapObj) {
		this.keywrapObj = keywrapObj;
		return this;
	}

	/**
	 * Also replaces macKeyLength with the algorithm default, undoing any earlier setMacKeyLength.
	 * An unknown value is still stored in macAlgo, but macKeyLength becomes -1, which
	 * checkCompleteness reports.
	 */
	public AuthenticatedDataBuilder setMacAlgorithm(int macAlgorithm) throws PkiException {
		macAlgo = macAlgorithm;
		macKeyLength = getMacKeyLength(macAlgo);
		if (macKeyLength < 0)
			throw new PkiException("bad macAlgo");
		return this;
	}
	
	public AuthenticatedDataBuilder setMacImplement(IMac macAlgorithm) {
		macObj = macAlgorithm;
		return this;
	}

	public AuthenticatedDataBuilder setMacKeyLength(int n) {
		// Rounds up to the next multiple of 8: 20 leaves remain 4 and becomes 24, while 32 stays
		// 32.
		int remain = n % 8;
		if (remain != 0)
			n += (8 - remain);
		macKeyLength = n;
		return this;
	}

	public AuthenticatedDataBuilder setPublicKeyEncrypter(PublicKeyEncrypter publicKeyEncrypter) {
		this.publicKeyEncrypter = publicKeyEncrypter;
		return this;
	}

	public AuthenticatedDataBuilder setUseCMSAlgorithmProtection(boolean useCMSAlgorithmProtection) {
		this.useCMSAlgorithmProtection = useCMSAlgorithmProtection;
		return this;
	}
}
