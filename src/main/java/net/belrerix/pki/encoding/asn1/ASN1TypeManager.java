package net.belrerix.pki.encoding.asn1;

import java.util.HashMap;
import java.util.Map;

/**
 * 命名ASN.1类型注册表。
 * get("Name") gives the type registered under that name; get("Name.field") gives the type of a
 * component of a registered SEQUENCE or CHOICE ("Name.a.b" walks on through nested components, past
 * their tags; a tagged last component is given with its tag).
 * Component names follow the ASN.1 modules they come from (RFC 5280, 2986, 8017, 5208, 8018, 5652,
 * 5035/2634, 3161, 6960, 4210/4211, 5055, 5755, GM/T 0010, GM/T 0031 and GB/T 38540). Types of the
 * OCSP and SCVP modules carry the prefix OCSP/SCVP, those of GB/T 38540 the prefix GBSES where the
 * GM/T 0031 structure of the same name differs. The types are built once and shared: treat them
 * as read-only.
 */
public final class ASN1TypeManager {

	private static final ASN1Type OID = ObjectIdentifierType.getInstance();
	private static final ASN1Type INT = IntegerType.getInstance();
	private static final ASN1Type BOOL = BooleanType.getInstance();
	private static final ASN1Type OCTETS = OctetStringType.getInstance();
	private static final ASN1Type BITS = BitStringType.getInstance();
	private static final ASN1Type NULL = NullType.getInstance();
	private static final ASN1Type ANY = AnyType.getInstance();
	private static final ASN1Type ENUM = EnumeratedType.getInstance();
	private static final ASN1Type IA5 = IA5StringType.getInstance();
	private static final ASN1Type UTF8 = UTF8StringType.getInstance();
	private static final ASN1Type PRINTABLE = PrintableStringType.getInstance();
	private static final ASN1Type GTIME = GeneralizedTimeType.getInstance();
	private static final ASN1Type UTCTIME = UTCTimeType.getInstance();

	// after the constants above, which the constructor uses
	private static final ASN1TypeManager instance = new ASN1TypeManager();

	private final Map<String, ASN1Type> types = new HashMap<String, ASN1Type>();

	public static ASN1TypeManager getInstance() {
		return instance;
	}

	/**
	 * @param name 类型名，或 "类型名.成员名"
	 * @return 类型，名字未注册时返回null
	 */
	public ASN1Type get(String name) {
		String[] parts = name.split("\\.");
		ASN1Type t = types.get(parts[0]);
		for (int i = 1; i < parts.length && t != null; i++) {
			if (t instanceof TaggedType) {
				t = ((TaggedType) t).getInnerType();
			}
			if (t instanceof SequenceType) {
				SequenceItem item = ((SequenceType) t).get(parts[i]);
				t = item == null ? null : item.type;
			} else if (t instanceof ChoiceType) {
				ChoiceItem item = ((ChoiceType) t).get(parts[i]);
				t = item == null ? null : item.type;
			} else {
				t = null;
			}
		}
		return t;
	}

	private ASN1TypeManager() {
		try {
			pkix1Explicit();
			pkix1Implicit();
			pkcs();
			cms();
			tsp();
			ocsp();
			crmf();
			cmp();
			attributeCertificate();
			scvp();
			sm2();
			seal();
		} catch (ASN1Exception e) {
			throw new IllegalStateException("bad type definition: " + e.getMessage(), e);
		}
	}

	/* ---------- helpers: a component list is name, type[, DEFAULT value]; "name?" is OPTIONAL ---------- */

	private ASN1Type t(String name) {
		ASN1Type type = types.get(name);
		if (type == null) {
			throw new IllegalStateException("type " + name + " not defined yet");
		}
		return type;
	}

	private <T extends ASN1Type> T put(String name, T type) {
		types.put(name, type);
		return type;
	}

	private SequenceType seq(String name, Object... items) throws ASN1Exception {
		return fill(name == null ? new SequenceType() : put(name, new SequenceType()), items);
	}

	/** Adds the components to a SEQUENCE made earlier (for types that refer to each other). */
	private SequenceType fill(SequenceType seq, Object... items) throws ASN1Exception {
		for (int i = 0; i < items.length; ) {
			String n = (String) items[i++];
			ASN1Type type = (ASN1Type) items[i++];
			if (n.endsWith("?")) {
				seq.add(n.substring(0, n.length() - 1), type, true);
			} else if (i < items.length && items[i] instanceof ASN1Object) {
				ASN1Object def = (ASN1Object) items[i++];
				if (type instanceof TaggedType && !(def instanceof TaggedValue)) {
					def = new TaggedValue((TaggedType) type, def);
				}
				seq.add(n, type, def);
			} else {
				seq.add(n, type);
			}
		}
		return seq;
	}

	private ChoiceType choice(String name, Object... items) throws ASN1Exception {
		ChoiceType choice = new ChoiceType();
		for (int i = 0; i < items.length; i += 2) {
			choice.add((String) items[i], (ASN1Type) items[i + 1]);
		}
		return name == null ? choice : put(name, choice);
	}

	private SequenceOfType seqOf(String name, ASN1Type item, int min) {
		SequenceOfType type = new SequenceOfType(item, min);
		return name == null ? type : put(name, type);
	}

	private SetOfType setOf(String name, ASN1Type item, int min) {
		SetOfType type = new SetOfType(item, min);
		return name == null ? type : put(name, type);
	}

	private static TaggedType exp(int tag, ASN1Type inner) throws ASN1Exception {
		return new TaggedType(ASN1Object.Context, tag, false, inner);
	}

	private static TaggedType imp(int tag, ASN1Type inner) throws ASN1Exception {
		return new TaggedType(ASN1Object.Context, tag, true, inner);
	}

	/** An AlgorithmIdentifier value, for DEFAULTs; param null leaves parameters out. */
	private Sequence algId(String oid, ASN1Object param) {
		Sequence s = new Sequence((SequenceType) t("AlgorithmIdentifier"));
		s.add(new ObjectIdentifier(oid));
		if (param != null) {
			s.add(param);
		}
		return s;
	}

	/* ---------- RFC 5280 PKIX1Explicit88: names, certificate, CRL ---------- */

	private void pkix1Explicit() throws ASN1Exception {
		seq("AlgorithmIdentifier", "algorithm", OID, "parameters?", ANY);
		seq("AttributeTypeAndValue", "type", OID, "value", ANY);
		SetOfType rdn = setOf("RelativeDistinguishedName", t("AttributeTypeAndValue"), 1);
		put("Name", put("RDNSequence", seqOf("DistinguishedName", rdn, 0)));
		choice("DirectoryString", "teletexString", TeletexStringType.getInstance(), "printableString", PRINTABLE,
				"universalString", UniversalStringType.getInstance(), "utf8String", UTF8, "bmpString", BMPStringType.getInstance());
		seqOf("PostalAddress", t("DirectoryString"), 1);
		seq("Attribute", "type", OID, "values", setOf(null, ANY, 0));
		setOf("Attributes", t("Attribute"), 0);
		choice("Time", "utcTime", UTCTIME, "generalTime", GTIME);
		seq("Validity", "notBefore", t("Time"), "notAfter", t("Time"));
		seq("SubjectPublicKeyInfo", "algorithm", t("AlgorithmIdentifier"), "subjectPublicKey", BITS);
		seq("Extension", "extnID", OID, "critical", BOOL, Boolean.False, "extnValue", OCTETS);
		seqOf("Extensions", t("Extension"), 1);

		seq("OtherName", "type-id", OID, "value", exp(0, ANY));
		seq("EDIPartyName", "nameAssigner?", exp(0, t("DirectoryString")), "partyName", exp(1, t("DirectoryString")));
		seq("ORAddress", "built-in-standard-attributes", ANY, "built-in-domain-defined-attributes?", ANY,
				"extension-attributes?", ANY);
		choice("GeneralName", "otherName", imp(0, t("OtherName")), "rfc822Name", imp(1, IA5), "dNSName", imp(2, IA5),
				"x400Address", imp(3, t("ORAddress")), "directoryName", exp(4, t("Name")),
				"ediPartyName", imp(5, t("EDIPartyName")), "uniformResourceIdentifier", imp(6, IA5),
				"iPAddress", imp(7, OCTETS), "registeredID", imp(8, OID));
		seqOf("GeneralNames", t("GeneralName"), 1);

		seq("TBSCertificate", "version", exp(0, INT), new Integer(0), "serialNumber", INT,
				"signature", t("AlgorithmIdentifier"), "issuer", t("Name"), "validity", t("Validity"), "subject", t("Name"),
				"subjectPublicKeyInfo", t("SubjectPublicKeyInfo"), "issuerUniqueID?", imp(1, BITS),
				"subjectUniqueID?", imp(2, BITS), "extensions?", exp(3, t("Extensions")));
		seq("Certificate", "tbsCertificate", t("TBSCertificate"), "signatureAlgorithm", t("AlgorithmIdentifier"),
				"signature", BITS);
		seq("CertificatePair", "issuedToThisCA?", exp(0, t("Certificate")), "issuedByThisCA?", exp(1, t("Certificate")));

		seq("CRLEntry", "userCertificate", INT, "revocationDate", t("Time"), "crlEntryExtensions?", t("Extensions"));
		seqOf("CRLEntries", t("CRLEntry"), 0);
		seq("TBSCertList", "version?", INT, "signature", t("AlgorithmIdentifier"), "issuer", t("Name"),
				"thisUpdate", t("Time"), "nextUpdate?", t("Time"), "revokedCertificates?", t("CRLEntries"),
				"crlExtensions?", exp(0, t("Extensions")));
		put("CertificateList", seq("CRL", "tbsCertList", t("TBSCertList"), "signatureAlgorithm", t("AlgorithmIdentifier"),
				"signatureValue", BITS));
	}

	/* ---------- RFC 5280 PKIX1Implicit88: extensions; the project's own extensions ---------- */

	private void pkix1Implicit() throws ASN1Exception {
		seq("AuthorityKeyIdentifier", "keyIdentifier?", imp(0, OCTETS), "authorityCertIssuer?", imp(1, t("GeneralNames")),
				"authorityCertSerialNumber?", imp(2, INT));
		seq("BasicConstraints", "cA", BOOL, Boolean.False, "pathLenConstraint?", INT);
		choice("DisplayText", "ia5String", IA5, "visibleString", VisibleStringType.getInstance(),
				"bmpString", BMPStringType.getInstance(), "utf8String", UTF8);
		seq("NoticeReference", "organization", t("DisplayText"), "noticeNumbers", seqOf(null, INT, 0));
		seq("UserNotice", "noticeRef?", t("NoticeReference"), "explicitText?", t("DisplayText"));
		seq("PolicyQualifierInfo", "policyQualifierId", OID, "qualifier", ANY);
		seq("PolicyInformation", "policyIdentifier", OID, "policyQualifiers?", seqOf(null, t("PolicyQualifierInfo"), 1));
		seqOf("CertificatePolicies", t("PolicyInformation"), 1);
		seq("PolicyMapping", "issuerDomainPolicy", OID, "subjectDomainPolicy", OID);
		seqOf("PolicyMappings", t("PolicyMapping"), 1);
		seqOf("SubjectDirectoryAttributes", t("Attribute"), 1);
		seq("GeneralSubtree", "base", t("GeneralName"), "minimum", imp(0, INT), new Integer(0), "maximum?", imp(1, INT));
		seqOf("GeneralSubtrees", t("GeneralSubtree"), 1);
		seq("NameConstraints", "permittedSubtrees?", imp(0, t("GeneralSubtrees")),
				"excludedSubtrees?", imp(1, t("GeneralSubtrees")));
		seq("PolicyConstraints", "requireExplicitPolicy?", imp(0, INT), "inhibitPolicyMapping?", imp(1, INT));
		seqOf("ExtKeyUsageSyntax", OID, 1);
		seq("PrivateKeyUsagePeriod", "notBefore?", imp(0, GTIME), "notAfter?", imp(1, GTIME));
		choice("DistributionPointName", "fullName", imp(0, t("GeneralNames")),
				"nameRelativeToCRLIssuer", imp(1, t("RelativeDistinguishedName")));
		seq("DistributionPoint", "distributionPoint?", exp(0, t("DistributionPointName")), "reasons?", imp(1, BITS),
				"cRLIssuer?", imp(2, t("GeneralNames")));
		seqOf("CRLDistributionPoints", t("DistributionPoint"), 1);
		seq("AccessDescription", "accessMethod", OID, "accessLocation", t("GeneralName"));
		put("SubjectInfoAccessSyntax", seqOf("AuthorityInfoAccessSyntax", t("AccessDescription"), 1));
		seq("IssuingDistributionPoint", "distributionPoint?", exp(0, t("DistributionPointName")),
				"onlyContainsUserCerts", imp(1, BOOL), Boolean.False, "onlyContainsCACerts", imp(2, BOOL), Boolean.False,
				"onlySomeReasons?", imp(3, BITS), "indirectCRL", imp(4, BOOL), Boolean.False,
				"onlyContainsAttributeCerts", imp(5, BOOL), Boolean.False);

		seq("BelrerixIdentificationItem", "type", INT, "encode", INT, "value", OCTETS);
		seqOf("BelrerixIdentificationItems", t("BelrerixIdentificationItem"), 1);
	}

	/* ---------- PKCS: RFC 2986 (#10), 8017 (#1), 5208/5915 (#8, EC keys), 8018 (#5), 3279, 8551 ---------- */

	private void pkcs() throws ASN1Exception {
		ASN1Type alg = t("AlgorithmIdentifier");
		seq("CertificationRequestInfo", "version", INT, "subject", t("Name"), "subjectPKInfo", t("SubjectPublicKeyInfo"),
				"attributes", imp(0, t("Attributes")));
		seq("CertificationRequest", "certificationRequestInfo", t("CertificationRequestInfo"), "signatureAlgorithm", alg,
				"signature", BITS);

		seq("RSAPublicKey", "modulus", INT, "publicExponent", INT);
		seq("OtherPrimeInfo", "prime", INT, "exponent", INT, "coefficient", INT);
		seqOf("OtherPrimeInfos", t("OtherPrimeInfo"), 1);
		seq("RSAPrivateKey", "version", INT, "modulus", INT, "publicExponent", INT, "privateExponent", INT, "prime1", INT,
				"prime2", INT, "exponent1", INT, "exponent2", INT, "coefficient", INT, "otherPrimeInfos?", t("OtherPrimeInfos"));
		seq("DigestInfo", "digestAlgorithm", alg, "digest", OCTETS);
		seqOf("BelrerixPrevCertThumbPrint", t("DigestInfo"), 0);
		Sequence sha1 = algId("1.3.14.3.2.26", Null.getInstance());
		Sequence mgf1SHA1 = algId("1.2.840.113549.1.1.8", sha1);
		put("RSASSA-PSS-params", seq("RSASSAPSSParams", "hashAlgorithm", exp(0, alg), sha1,
				"maskGenAlgorithm", exp(1, alg), mgf1SHA1, "saltLength", exp(2, INT), new Integer(20),
				"trailerField", exp(3, INT), new Integer(1)));
		put("RSAES-OAEP-params", seq("RSAESOAEPParams", "hashAlgorithm", exp(0, alg), sha1,
				"maskGenAlgorithm", exp(1, alg), mgf1SHA1,
				"pSourceAlgorithm", exp(2, alg), algId("1.2.840.113549.1.1.9", new OctetString(new byte[0]))));
		seq("Dss-Parms", "p", INT, "q", INT, "g", INT);
		seq("ECDSA-Sig-Value", "r", INT, "s", INT);
		seq("ECPrivateKey", "version", INT, "privateKey", OCTETS, "parameters?", exp(0, ANY), "publicKey?", exp(1, BITS));

		seq("PrivateKeyInfo", "version", INT, "privateKeyAlgorithm", alg, "privateKey", OCTETS,
				"attributes?", imp(0, t("Attributes")));
		seq("EncryptedPrivateKeyInfo", "encryptionAlgorithm", alg, "encryptedData", OCTETS);
		seq("PBES2-params", "keyDerivationFunc", alg, "encryptionScheme", alg);
		seq("PBKDF2-params", "salt", choice(null, "specified", OCTETS, "otherSource", alg), "iterationCount", INT,
				"keyLength?", INT, "prf", alg, algId("1.2.840.113549.2.7", Null.getInstance()));
		seq("PBEParameter", "salt", OCTETS, "iterationCount", INT);
		seq("RC2-CBC-Parameter", "rc2ParameterVersion?", INT, "iv", OCTETS);
		seq("SMIMECapability", "capabilityID", OID, "parameters?", ANY);
		seqOf("SMIMECapabilities", t("SMIMECapability"), 0);
	}

	/* ---------- RFC 5652 CMS, 5035/2634 ESS, 5753, 6211 ---------- */

	private void cms() throws ASN1Exception {
		ASN1Type alg = t("AlgorithmIdentifier");
		ASN1Type attrs = t("Attributes");
		seq("IssuerAndSerialNumber", "issuer", t("Name"), "serialNumber", INT);
		seq("EncapsulatedContentInfo", "eContentType", OID, "eContent?", exp(0, OCTETS));
		seq("OtherCertificateFormat", "otherCertFormat", OID, "otherCert", ANY);
		SequenceType attrCert = put("AttributeCertificate", new SequenceType()); // filled in attributeCertificate()
		choice("CertificateChoices", "certificate", t("Certificate"), "extendedCertificate", imp(0, seqOf(null, ANY, 0)),
				"v1AttrCert", imp(1, seqOf(null, ANY, 0)), "v2AttrCert", imp(2, attrCert),
				"other", imp(3, t("OtherCertificateFormat")));
		setOf("CertificateSet", t("CertificateChoices"), 0);
		SequenceWithAnyDefinedByType otherRevInfo = put("OtherRevocationInfoFormat", new SequenceWithAnyDefinedByType(false));
		choice("RevocationInfoChoice", "crl", t("CRL"), "other", imp(1, otherRevInfo));
		setOf("RevocationInfoChoices", t("RevocationInfoChoice"), 0);
		choice("SignerIdentifier", "issuerAndSerialNumber", t("IssuerAndSerialNumber"), "subjectKeyIdentifier", imp(0, OCTETS));
		seq("SignerInfo", "version", INT, "sid", t("SignerIdentifier"), "digestAlgorithm", alg,
				"signedAttrs?", imp(0, attrs), "signatureAlgorithm", alg, "signature", OCTETS, "unsignedAttrs?", imp(1, attrs));
		setOf("SignerInfos", t("SignerInfo"), 0);
		setOf("DigestAlgorithmIdentifiers", alg, 0);
		seq("SignedData", "version", INT, "digestAlgorithms", t("DigestAlgorithmIdentifiers"),
				"encapContentInfo", t("EncapsulatedContentInfo"), "certificates?", imp(0, t("CertificateSet")),
				"crls?", imp(1, t("RevocationInfoChoices")), "signerInfos", t("SignerInfos"));

		seq("OriginatorInfo", "certs?", imp(0, t("CertificateSet")), "crls?", imp(1, t("RevocationInfoChoices")));
		choice("RecipientIdentifier", "issuerAndSerialNumber", t("IssuerAndSerialNumber"), "subjectKeyIdentifier", imp(0, OCTETS));
		seq("KeyTransRecipientInfo", "version", INT, "rid", t("RecipientIdentifier"), "keyEncryptionAlgorithm", alg,
				"encryptedKey", OCTETS);
		seq("OriginatorPublicKey", "algorithm", alg, "publicKey", BITS);
		choice("OriginatorIdentifierOrKey", "issuerAndSerialNumber", t("IssuerAndSerialNumber"),
				"subjectKeyIdentifier", imp(0, OCTETS), "originatorKey", imp(1, t("OriginatorPublicKey")));
		SequenceWithAnyDefinedByType otherKeyAttr = put("OtherKeyAttribute", new SequenceWithAnyDefinedByType(true));
		seq("RecipientKeyIdentifier", "subjectKeyIdentifier", OCTETS, "date?", GTIME, "other?", otherKeyAttr);
		choice("KeyAgreeRecipientIdentifier", "issuerAndSerialNumber", t("IssuerAndSerialNumber"),
				"rKeyId", imp(0, t("RecipientKeyIdentifier")));
		seq("RecipientEncryptedKey", "rid", t("KeyAgreeRecipientIdentifier"), "encryptedKey", OCTETS);
		seqOf("RecipientEncryptedKeys", t("RecipientEncryptedKey"), 0);
		seq("KeyAgreeRecipientInfo", "version", INT, "originator", exp(0, t("OriginatorIdentifierOrKey")),
				"ukm?", exp(1, OCTETS), "keyEncryptionAlgorithm", alg, "recipientEncryptedKeys", t("RecipientEncryptedKeys"));
		seq("KEKIdentifier", "keyIdentifier", OCTETS, "date?", GTIME, "other?", otherKeyAttr);
		seq("KEKRecipientInfo", "version", INT, "kekid", t("KEKIdentifier"), "keyEncryptionAlgorithm", alg,
				"encryptedKey", OCTETS);
		seq("PasswordRecipientInfo", "version", INT, "keyDerivationAlgorithm?", imp(0, alg), "keyEncryptionAlgorithm", alg,
				"encryptedKey", OCTETS);
		put("OtherRecipientInfo", new SequenceWithAnyDefinedByType(false));
		choice("RecipientInfo", "ktri", t("KeyTransRecipientInfo"), "kari", imp(1, t("KeyAgreeRecipientInfo")),
				"kekri", imp(2, t("KEKRecipientInfo")), "pwri", imp(3, t("PasswordRecipientInfo")),
				"ori", imp(4, t("OtherRecipientInfo")));
		setOf("RecipientInfos", t("RecipientInfo"), 1);
		seq("EncryptedContentInfo", "contentType", OID, "contentEncryptionAlgorithm", alg, "encryptedContent?", imp(0, OCTETS));
		seq("EnvelopedData", "version", INT, "originatorInfo?", imp(0, t("OriginatorInfo")), "recipientInfos", t("RecipientInfos"),
				"encryptedContentInfo", t("EncryptedContentInfo"), "unprotectedAttrs?", imp(1, attrs));
		seq("DigestedData", "version", INT, "digestAlgorithm", alg, "encapContentInfo", t("EncapsulatedContentInfo"),
				"digest", OCTETS);
		seq("EncryptedData", "version", INT, "encryptedContentInfo", t("EncryptedContentInfo"), "unprotectedAttrs?", imp(1, attrs));
		seq("AuthenticatedData", "version", INT, "originatorInfo?", imp(0, t("OriginatorInfo")),
				"recipientInfos", t("RecipientInfos"), "macAlgorithm", alg, "digestAlgorithm?", imp(1, alg),
				"encapContentInfo", t("EncapsulatedContentInfo"), "authAttrs?", imp(2, attrs), "mac", OCTETS,
				"unauthAttrs?", imp(3, attrs));
		InstanceOfType contentInfo = put("ContentInfo", new InstanceOfType());
		contentInfo.add("1.2.840.113549.1.7.1", OCTETS);
		contentInfo.add("1.2.840.113549.1.7.2", t("SignedData"));
		contentInfo.add("1.2.840.113549.1.7.3", t("EnvelopedData"));
		contentInfo.add("1.2.840.113549.1.7.5", t("DigestedData"));
		contentInfo.add("1.2.840.113549.1.7.6", t("EncryptedData"));
		contentInfo.add("1.2.840.113549.1.9.16.1.2", t("AuthenticatedData"));
		contentInfo.add("1.2.156.10197.6.1.4.2.1", OCTETS);
		contentInfo.add("1.2.156.10197.6.1.4.2.2", t("SignedData"));
		contentInfo.add("1.2.156.10197.6.1.4.2.3", t("EnvelopedData"));
		contentInfo.add("other", ANY);

		seq("ECC-CMS-SharedInfo", "keyInfo", alg, "entityUInfo?", exp(0, OCTETS), "suppPubInfo", exp(2, OCTETS));
		seq("MQVuserKeyingMaterial", "ephemeralPublicKey", t("OriginatorPublicKey"), "addedukm?", exp(0, OCTETS));
		seq("CMSAlgorithmProtection", "digestAlgorithm", alg, "signatureAlgorithm?", imp(1, alg), "macAlgorithm?", imp(2, alg));

		seq("IssuerSerial", "issuer", t("GeneralNames"), "serial", INT, "issuerUID?", BITS);
		seq("ESSCertID", "certHash", OCTETS, "issuerSerial?", t("IssuerSerial"));
		seq("ESSCertIDv2", "hashAlgorithm", alg, algId("2.16.840.1.101.3.4.2.1", null), "certHash", OCTETS,
				"issuerSerial?", t("IssuerSerial"));
		seq("SigningCertificate", "certs", seqOf(null, t("ESSCertID"), 0), "policies?", seqOf(null, t("PolicyInformation"), 0));
		seq("SigningCertificateV2", "certs", seqOf(null, t("ESSCertIDv2"), 0), "policies?", seqOf(null, t("PolicyInformation"), 0));
	}

	/* ---------- RFC 3161 time-stamp protocol (PKIStatusInfo and PKIFreeText as in RFC 4210) ---------- */

	private void tsp() throws ASN1Exception {
		seqOf("PKIFreeText", UTF8, 1);
		seq("PKIStatusInfo", "status", INT, "statusString?", t("PKIFreeText"), "failInfo?", BITS);
		seq("MessageImprint", "hashAlgorithm", t("AlgorithmIdentifier"), "hashedMessage", OCTETS);
		seq("TimeStampReq", "version", INT, "messageImprint", t("MessageImprint"), "reqPolicy?", OID, "nonce?", INT,
				"certReq", BOOL, Boolean.False, "extensions?", imp(0, t("Extensions")));
		seq("TimeStampResp", "status", t("PKIStatusInfo"), "timeStampToken?", t("ContentInfo"));
		seq("Accuracy", "seconds?", INT, "millis?", imp(0, INT), "micros?", imp(1, INT));
		seq("TSTInfo", "version", INT, "policy", OID, "messageImprint", t("MessageImprint"), "serialNumber", INT,
				"genTime", GTIME, "accuracy?", t("Accuracy"), "ordering", BOOL, Boolean.False, "nonce?", INT,
				"tsa?", exp(0, t("GeneralName")), "extensions?", imp(1, t("Extensions")));
	}

	/* ---------- RFC 6960 OCSP (EXPLICIT TAGS) ---------- */

	private void ocsp() throws ASN1Exception {
		ASN1Type alg = t("AlgorithmIdentifier");
		ASN1Type exts = t("Extensions");
		ASN1Type certs = seqOf(null, t("Certificate"), 0);
		seq("OCSPCertID", "hashAlgorithm", alg, "issuerNameHash", OCTETS, "issuerKeyHash", OCTETS, "serialNumber", INT);
		seq("OCSPSingleRequest", "reqCert", t("OCSPCertID"), "singleRequestExtensions?", exp(0, exts));
		seq("OCSPTBSRequest", "version", exp(0, INT), new Integer(0), "requestorName?", exp(1, t("GeneralName")),
				"requestList", seqOf(null, t("OCSPSingleRequest"), 0), "requestExtensions?", exp(2, exts));
		seq("OCSPSignature", "signatureAlgorithm", alg, "signature", BITS, "certs?", exp(0, certs));
		seq("OCSPRequest", "tbsRequest", t("OCSPTBSRequest"), "optionalSignature?", exp(0, t("OCSPSignature")));
		seq("OCSPResponseBytes", "responseType", OID, "response", OCTETS);
		seq("OCSPResponse", "responseStatus", ENUM, "responseBytes?", exp(0, t("OCSPResponseBytes")));
		choice("OCSPResponderID", "byName", exp(1, t("Name")), "byKey", exp(2, OCTETS));
		seq("OCSPRevokedInfo", "revocationTime", GTIME, "revocationReason?", exp(0, ENUM));
		choice("OCSPCertStatus", "good", imp(0, NULL), "revoked", imp(1, t("OCSPRevokedInfo")), "unknown", imp(2, NULL));
		seq("OCSPSingleResponse", "certID", t("OCSPCertID"), "certStatus", t("OCSPCertStatus"), "thisUpdate", GTIME,
				"nextUpdate?", exp(0, GTIME), "singleExtensions?", exp(1, exts));
		seq("OCSPResponseData", "version", exp(0, INT), new Integer(0), "responderID", t("OCSPResponderID"),
				"producedAt", GTIME, "responses", seqOf(null, t("OCSPSingleResponse"), 0), "responseExtensions?", exp(1, exts));
		seq("OCSPBasicResponse", "tbsResponseData", t("OCSPResponseData"), "signatureAlgorithm", alg, "signature", BITS,
				"certs?", exp(0, certs));
		seq("OCSPCrlID", "crlUrl?", exp(0, IA5), "crlNum?", exp(1, INT), "crlTime?", exp(2, GTIME));
		seq("OCSPServiceLocator", "issuer", t("Name"), "locator", t("AuthorityInfoAccessSyntax"));
		seq("OCSPPreferredSignatureAlgorithm", "sigIdentifier", alg, "certIdentifier?", alg);
		seqOf("OCSPPreferredSignatureAlgorithms", t("OCSPPreferredSignatureAlgorithm"), 0);
	}

	/* ---------- RFC 4211 CRMF (IMPLICIT TAGS; a tag on a CHOICE is explicit) ---------- */

	private void crmf() throws ASN1Exception {
		ASN1Type alg = t("AlgorithmIdentifier");
		seq("CertId", "issuer", t("GeneralName"), "serialNumber", INT);
		seq("OptionalValidity", "notBefore?", exp(0, t("Time")), "notAfter?", exp(1, t("Time")));
		seq("CertTemplate", "version?", imp(0, INT), "serialNumber?", imp(1, INT), "signingAlg?", imp(2, alg),
				"issuer?", exp(3, t("Name")), "validity?", imp(4, t("OptionalValidity")), "subject?", exp(5, t("Name")),
				"publicKey?", imp(6, t("SubjectPublicKeyInfo")), "issuerUID?", imp(7, BITS), "subjectUID?", imp(8, BITS),
				"extensions?", imp(9, t("Extensions")));
		seq("PKMACValue", "algId", alg, "value", BITS);
		seq("POPOSigningKeyInput", "authInfo", choice(null, "sender", exp(0, t("GeneralName")), "publicKeyMAC", t("PKMACValue")),
				"publicKey", t("SubjectPublicKeyInfo"));
		seq("POPOSigningKey", "poposkInput?", imp(0, t("POPOSigningKeyInput")), "algorithmIdentifier", alg, "signature", BITS);
		choice("POPOPrivKey", "thisMessage", imp(0, BITS), "subsequentMessage", imp(1, INT), "dhMAC", imp(2, BITS),
				"agreeMAC", imp(3, t("PKMACValue")), "encryptedKey", imp(4, t("EnvelopedData")));
		choice("ProofOfPossession", "raVerified", imp(0, NULL), "signature", imp(1, t("POPOSigningKey")),
				"keyEncipherment", exp(2, t("POPOPrivKey")), "keyAgreement", exp(3, t("POPOPrivKey")));
		seq("EncryptedValue", "intendedAlg?", imp(0, alg), "symmAlg?", imp(1, alg), "encSymmKey?", imp(2, BITS),
				"keyAlg?", imp(3, alg), "valueHint?", imp(4, OCTETS), "encValue", BITS);
		choice("EncryptedKey", "encryptedValue", t("EncryptedValue"), "envelopedData", imp(0, t("EnvelopedData")));
		choice("PKIArchiveOptions", "encryptedPrivKey", exp(0, t("EncryptedKey")), "keyGenParameters", imp(1, OCTETS),
				"archiveRemGenPrivKey", imp(2, BOOL));
		seq("SinglePubInfo", "pubMethod", INT, "pubLocation?", t("GeneralName"));
		seq("PKIPublicationInfo", "action", INT, "pubInfos?", seqOf(null, t("SinglePubInfo"), 1));
		seq("PBMParameter", "salt", OCTETS, "owf", alg, "iterationCount", INT, "mac", alg);
	}

	/* ---------- RFC 4210 CMP (EXPLICIT TAGS); message contents of PKIBody are left as ANY ---------- */

	private void cmp() throws ASN1Exception {
		ASN1Type cert = t("Certificate");
		ASN1Type freeText = t("PKIFreeText");
		choice("CertOrEncCert", "certificate", exp(0, cert), "encryptedCert", exp(1, t("EncryptedValue")));
		seq("CertifiedKeyPair", "certOrEncCert", t("CertOrEncCert"), "privateKey?", exp(0, t("EncryptedValue")),
				"publicationInfo?", exp(1, t("PKIPublicationInfo")));
		seq("CertResponse", "certReqId", INT, "status", t("PKIStatusInfo"), "certifiedKeyPair?", t("CertifiedKeyPair"),
				"rspInfo?", OCTETS);
		seq("KeyRecRepContent", "status", t("PKIStatusInfo"), "newSigCert?", exp(0, cert),
				"caCerts?", exp(1, seqOf(null, cert, 1)), "keyPairHist?", exp(2, seqOf(null, t("CertifiedKeyPair"), 1)));
		seq("OOBCertHash", "hashAlg?", exp(0, t("AlgorithmIdentifier")), "certId?", exp(1, t("CertId")), "hashVal", BITS);
		seqOf("PollReqContent", seq(null, "certReqId", INT), 0);
		seq("PollRepContentItem", "certReqId", INT, "checkAfter", INT, "reason?", freeText);
		seqOf("PollRepContent", t("PollRepContentItem"), 0);
		put("InfoTypeAndValue", new SequenceWithAnyDefinedByType(true));
		seq("PKIHeader", "pvno", INT, "sender", t("GeneralName"), "recipient", t("GeneralName"),
				"messageTime?", exp(0, GTIME), "protectionAlg?", exp(1, t("AlgorithmIdentifier")),
				"senderKID?", exp(2, OCTETS), "recipKID?", exp(3, OCTETS), "transactionID?", exp(4, OCTETS),
				"senderNonce?", exp(5, OCTETS), "recipNonce?", exp(6, OCTETS), "freeText?", exp(7, freeText),
				"generalInfo?", exp(8, seqOf(null, t("InfoTypeAndValue"), 1)));
		String[] bodies = { "ir", "ip", "cr", "cp", "p10cr", "popdecc", "popdecr", "kur", "kup", "krr", "krp", "rr", "rp",
				"ccr", "ccp", "ckuann", "cann", "rann", "crlann", "pkiconf", "nested", "genm", "genp", "error", "certConf",
				"pollReq", "pollRep" };
		ChoiceType body = choice("PKIBody");
		for (int i = 0; i < bodies.length; i++) {
			body.add(bodies[i], exp(i, ANY));
		}
		seq("ProtectedPart", "header", t("PKIHeader"), "body", body);
	}

	/* ---------- RFC 5755 attribute certificates (IMPLICIT TAGS) ---------- */

	private void attributeCertificate() throws ASN1Exception {
		ASN1Type alg = t("AlgorithmIdentifier");
		seq("ObjectDigestInfo", "digestedObjectType", ENUM, "otherObjectTypeID?", OID, "digestAlgorithm", alg,
				"objectDigest", BITS);
		seq("Holder", "baseCertificateID?", imp(0, t("IssuerSerial")), "entityName?", imp(1, t("GeneralNames")),
				"objectDigestInfo?", imp(2, t("ObjectDigestInfo")));
		seq("V2Form", "issuerName?", t("GeneralNames"), "baseCertificateID?", imp(0, t("IssuerSerial")),
				"objectDigestInfo?", imp(1, t("ObjectDigestInfo")));
		choice("AttCertIssuer", "v1Form", t("GeneralNames"), "v2Form", imp(0, t("V2Form")));
		seq("AttCertValidityPeriod", "notBeforeTime", GTIME, "notAfterTime", GTIME);
		seq("AttributeCertificateInfo", "version", INT, "holder", t("Holder"), "issuer", t("AttCertIssuer"),
				"signature", alg, "serialNumber", INT, "attrCertValidityPeriod", t("AttCertValidityPeriod"),
				"attributes", seqOf(null, t("Attribute"), 0), "issuerUniqueID?", BITS, "extensions?", t("Extensions"));
		fill((SequenceType) t("AttributeCertificate"), "acinfo", t("AttributeCertificateInfo"), "signatureAlgorithm", alg,
				"signatureValue", BITS);
		seq("ACClearAttrs", "acIssuer", t("GeneralName"), "acSerial", INT, "attrs", seqOf(null, t("Attribute"), 0));
		ASN1Type attrSpec = seqOf("AttrSpec", OID, 0);
		seq("AAControls", "pathLenConstraint?", INT, "permittedAttrs?", imp(0, attrSpec), "excludedAttrs?", imp(1, attrSpec),
				"permitUnSpecified", BOOL, Boolean.True);
	}

	/* ---------- RFC 5055 SCVP (IMPLICIT TAGS; a tag on a CHOICE is explicit) ---------- */

	private void scvp() throws ASN1Exception {
		ASN1Type alg = t("AlgorithmIdentifier");
		ASN1Type oids = seqOf(null, OID, 0);
		Sequence sha1 = algId("1.3.14.3.2.26", null);
		seq("SCVPIssuerSerial", "issuer", t("GeneralNames"), "serialNumber", INT);
		seq("SCVPCertID", "certHash", OCTETS, "issuerSerial", t("SCVPIssuerSerial"), "hashAlgorithm", alg, sha1);
		seq("SCVPHashValue", "algorithm", alg, sha1, "value", OCTETS);
		choice("SCVPPKCReference", "cert", imp(0, t("Certificate")), "pkcRef", imp(1, t("SCVPCertID")));
		choice("SCVPACReference", "attrCert", imp(2, t("AttributeCertificate")), "acRef", imp(3, t("SCVPCertID")));
		choice("SCVPCertReferences", "pkcRefs", imp(0, seqOf(null, t("SCVPPKCReference"), 1)),
				"acRefs", imp(1, seqOf(null, t("SCVPACReference"), 1)));
		choice("SCVPCertReference", "pkc", t("SCVPPKCReference"), "ac", t("SCVPACReference"));
		seqOf("SCVPWantBack", OID, 1);
		put("SCVPCertChecks", seqOf(null, OID, 1));
		seq("SCVPValidationPolRef", "valPolId", OID, "valPolParams?", ANY);
		seq("SCVPValidationAlg", "valAlgId", OID, "parameters?", ANY);
		seq("SCVPNameValidationAlgParms", "nameCompAlgId", OID, "validationNames", t("GeneralNames"));
		seq("SCVPValidationPolicy", "validationPolRef", t("SCVPValidationPolRef"), "validationAlg?", imp(0, t("SCVPValidationAlg")),
				"userPolicySet?", imp(1, seqOf(null, OID, 1)), "inhibitPolicyMapping?", imp(2, BOOL),
				"requireExplicitPolicy?", imp(3, BOOL), "inhibitAnyPolicy?", imp(4, BOOL),
				"trustAnchors?", imp(5, seqOf(null, t("SCVPPKCReference"), 1)), "keyUsages?", imp(6, seqOf(null, BITS, 0)),
				"extendedKeyUsages?", imp(7, oids), "specifiedKeyUsages?", imp(8, oids));
		seq("SCVPOtherRevInfo", "riType", OID, "riValue", ANY);
		choice("SCVPRevocationInfo", "crl", imp(0, t("CRL")), "delta-crl", imp(1, t("CRL")), "ocsp", imp(2, t("OCSPResponse")),
				"other", imp(3, t("SCVPOtherRevInfo")));
		seqOf("SCVPRevocationInfos", t("SCVPRevocationInfo"), 1);
		seqOf("SCVPCertBundle", t("Certificate"), 1);
		seq("SCVPRevInfoWantBack", "revocationInfo", t("SCVPRevocationInfos"), "extraCerts?", t("SCVPCertBundle"));
		seq("SCVPQuery", "queriedCerts", t("SCVPCertReferences"), "checks", t("SCVPCertChecks"),
				"wantBack?", imp(1, t("SCVPWantBack")), "validationPolicy", t("SCVPValidationPolicy"),
				"responseFlags?", seq(null, "fullRequestInResponse", BOOL, Boolean.False,
						"responseValidationPolByRef", BOOL, Boolean.True, "protectResponse", BOOL, Boolean.True,
						"cachedResponse", BOOL, Boolean.True),
				"serverContextInfo?", imp(2, OCTETS), "validationTime?", imp(3, GTIME),
				"intermediateCerts?", imp(4, t("SCVPCertBundle")), "revInfos?", imp(5, t("SCVPRevocationInfos")),
				"producedAt?", imp(6, GTIME), "queryExtensions?", imp(7, t("Extensions")));
		seq("SCVPCVRequest", "cvRequestVersion", INT, new Integer(1), "query", t("SCVPQuery"),
				"requestorRef?", imp(0, t("GeneralNames")), "requestNonce?", imp(1, OCTETS),
				"requestorName?", exp(2, t("GeneralName")), "responderName?", exp(3, t("GeneralName")),
				"requestExtensions?", imp(4, t("Extensions")), "signatureAlg?", imp(5, alg), "hashAlg?", imp(6, OID),
				"requestorText?", imp(7, UTF8));
		seq("SCVPReplyCheck", "check", OID, "status", INT, new Integer(0));
		seq("SCVPReplyWantBack", "wb", OID, "value", OCTETS);
		seq("SCVPCertReply", "cert", t("SCVPCertReference"), "replyStatus", ENUM, new Enumerated(0),
				"replyValTime", GTIME, "replyChecks", seqOf(null, t("SCVPReplyCheck"), 0),
				"replyWantBacks", seqOf(null, t("SCVPReplyWantBack"), 0), "validationErrors?", imp(0, seqOf(null, OID, 1)),
				"nextUpdate?", imp(1, GTIME), "certReplyExtensions?", imp(2, t("Extensions")));
		seq("SCVPResponseStatus", "statusCode", ENUM, new Enumerated(0), "errorMessage?", UTF8);
		choice("SCVPRequestReference", "requestHash", imp(0, t("SCVPHashValue")), "fullRequest", imp(1, t("SCVPCVRequest")));
		seq("SCVPCVResponse", "cvResponseVersion", INT, "serverConfigurationID", INT, "producedAt", GTIME,
				"responseStatus", t("SCVPResponseStatus"), "respValidationPolicy?", imp(0, t("SCVPValidationPolicy")),
				"requestRef?", exp(1, t("SCVPRequestReference")), "requestorRef?", imp(2, t("GeneralNames")),
				"requestorName?", imp(3, t("GeneralNames")), "replyObjects?", imp(4, seqOf(null, t("SCVPCertReply"), 1)),
				"respNonce?", imp(5, OCTETS), "serverContextInfo?", imp(6, OCTETS),
				"cvResponseExtensions?", imp(7, t("Extensions")), "requestorText?", imp(8, UTF8));
		seqOf("SCVPResponses", t("ContentInfo"), 0);
		seq("SCVPValPolRequest", "vpRequestVersion", INT, new Integer(1), "requestNonce", OCTETS);
		seq("SCVPKeyAgreePublicKey", "algorithm", alg, "publicKey", BITS, "macAlgorithm", alg, "kDF?", alg);
		seq("SCVPValPolResponse", "vpResponseVersion", INT, "maxCVRequestVersion", INT, "maxVPRequestVersion", INT,
				"serverConfigurationID", INT, "thisUpdate", GTIME, "nextUpdate?", GTIME, "supportedChecks", oids,
				"supportedWantBacks", oids, "validationPolicies", oids, "validationAlgs", oids, "authPolicies", oids,
				"responseTypes", ENUM, "defaultPolicyValues", t("SCVPValidationPolicy"), "revocationInfoTypes", BITS,
				"signatureGeneration", seqOf(null, alg, 0), "signatureVerification", seqOf(null, alg, 0),
				"hashAlgorithms", seqOf(null, OID, 1), "serverPublicKeys?", seqOf(null, t("SCVPKeyAgreePublicKey"), 0),
				"clockSkew", INT, new Integer(10), "requestNonce?", OCTETS);
	}

	/* ---------- GM/T 0010, GM/T 0009 SM2 structures ---------- */

	private void sm2() throws ASN1Exception {
		seq("SM2Cipher", "xCoordinate", INT, "yCoordinate", INT, "hash", OCTETS, "cipherText", OCTETS);
		seq("SM2Signature", "r", INT, "s", INT);
		seq("SM2EnvelopedKey", "symAlgID", t("AlgorithmIdentifier"), "symEncryptedKey", t("SM2Cipher"),
				"sm2PublicKey", BITS, "sm2EncryptedPrivateKey", BITS);
	}

	/* ---------- electronic seal: GM/T 0031 (SES_*) and GB/T 38540 (GBSES_* where it differs) ---------- */

	private void seal() throws ASN1Exception {
		seq("SES_Header", "id", IA5, "version", INT, "vid", IA5);
		seq("SES_ESPictureInfo", "type", IA5, "data", OCTETS, "width", INT, "height", INT);
		seq("SES_CertDigestObj", "type", PRINTABLE, "value", OCTETS);
		seqOf("SES_CertDigestList", t("SES_CertDigestObj"), 1);
		seq("SES_ESPropertyInfo", "type", INT, "name", UTF8, "certList", seqOf(null, OCTETS, 1),
				"createDate", UTCTIME, "validStart", UTCTIME, "validEnd", UTCTIME);
		seq("GBSES_ESPropertyInfo", "type", INT, "name", UTF8, "certListType", INT, "certList", ANY,
				"createDate", GTIME, "validStart", GTIME, "validEnd", GTIME);
		seq("SES_ExtData", "extnID", OID, "critical", BOOL, Boolean.False, "extnValue", OCTETS);
		seqOf("SES_ExtensionDatas", t("SES_ExtData"), 1);
		for (String gb : new String[] { "", "GB" }) {
			seq(gb + "SES_SealInfo", "header", t("SES_Header"), "esID", IA5, "property", t(gb + "SES_ESPropertyInfo"),
					"picture", t("SES_ESPictureInfo"), "extDatas?", t("SES_ExtensionDatas"));
		}
		seq("SES_SignInfo", "cert", OCTETS, "signatureAlgorithm", OID, "signData", BITS);
		seq("SESeal", "esealInfo", t("SES_SealInfo"), "signInfo", t("SES_SignInfo"));
		seq("GBSESeal", "esealInfo", t("GBSES_SealInfo"), "cert", OCTETS, "signAlgID", OID, "signedValue", BITS);
		seq("TBS_Sign", "version", INT, "eseal", t("SESeal"), "timeInfo", BITS, "dataHash", BITS, "propertyInfo", IA5,
				"cert", OCTETS, "signatureAlgorithm", OID);
		seq("GBTBS_Sign", "version", INT, "eseal", t("GBSESeal"), "timeInfo", GTIME, "dataHash", BITS, "propertyInfo", IA5,
				"extDatas?", exp(0, t("SES_ExtensionDatas")));
		seq("SES_Signature", "toSign", t("TBS_Sign"), "signature", BITS);
		seq("GBSES_Signature", "toSign", t("GBTBS_Sign"), "cert", OCTETS, "signatureAlgID", OID, "signature", BITS,
				"timeStamp?", exp(0, BITS));
	}
}
