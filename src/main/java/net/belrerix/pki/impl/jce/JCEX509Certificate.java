/*
 * Wraps one certificate in two forms. The library's ASN.1 form serves names, extensions, the DER
 * and thumbprints. A JCA X509Certificate made from the same DER serves key usage, basic
 * constraints, alternative names and the public key. Path building and verify look up issuers in
 * the root and CA lists from JCEPki, matching on issuer name and a signature check. A private key
 * comes from construction or getPrivateKey, and newSignObject and newPrivateKeyDecryptObject
 * require it. The key-type code from getPublicKeyType drives the algorithm JCEPki picks for
 * signing, verifying and encryption.
 */
package net.belrerix.pki.impl.jce;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.AnyType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.AttributeTypeAndValue;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.IgnoreExtension;
import net.belrerix.pki.encoding.asn1.pki.JCEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.OtherName;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X500Name;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.global.Device;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.IPrivateKeyDecrypt;
import net.belrerix.pki.global.IPublicKeyEncrypt;
import net.belrerix.pki.global.ISign;
import net.belrerix.pki.global.IVerify;

/**
 * A certificate of JCEPki: the encoding X509Certificate read with JCA, and the private key when it
 * came from the key store (or getPrivateKey). Paths are built from the caCert and rootCert lists
 * of the JCEPki configuration.
 */
public final class JCEX509Certificate extends net.belrerix.pki.global.X509Certificate {
	/** Critical extensions that verify understands besides those of ignoreCertExtension. */
	private static final List<String> KNOWN_CRITICAL = Arrays.asList("2.5.29.15", "2.5.29.19", "2.5.29.17",
			"2.5.29.37");
	/**
	 * Maps the named-curve OID in the EC key parameters to the getPublicKeyType code, which is
	 * stored as text and parsed on lookup; a curve that is not listed gives -1.
	 */
	private static final String[][] CURVES = { { "1.2.156.10197.1.301", "2" }, { "1.2.840.10045.3.1.7", "3" },
			{ "1.3.132.0.34", "4" }, { "1.3.132.0.35", "5" }, { "1.3.132.0.33", "10" } };

	/**
	 * Source of the root and CA lists, hash objects, algorithm choices and the validity and
	 * extension settings.
	 */
	private JCEPki pki;
	private net.belrerix.pki.encoding.asn1.pki.X509Certificate cert;
	/**
	 * JCA view of the same DER that cert holds.
	 */
	private java.security.cert.X509Certificate x;
	private X509CertificateAndPrivateKey certAndPrivateKey;
	/**
	 * Null until supplied by the constructor, getPrivateKey or dup; checkPrivateKey relies on
	 * this.
	 */
	private PrivateKey privateKey;

	JCEX509Certificate(JCEPki pki, X509CertificateAndPrivateKey certAndPrivateKey, PrivateKey privateKey)
			throws PkiException {
		this(pki, certAndPrivateKey.getCert());
		this.certAndPrivateKey = certAndPrivateKey;
		this.privateKey = privateKey;
	}

	JCEX509Certificate(JCEPki pki, String base64text) throws PkiException {
		this(pki, new net.belrerix.pki.encoding.asn1.pki.X509Certificate(base64text));
	}

	JCEX509Certificate(JCEPki pki, byte[] b, int offset, int len) throws PkiException {
		this(pki, new net.belrerix.pki.encoding.asn1.pki.X509Certificate(b, offset, len));
	}

	JCEX509Certificate(JCEPki pki, byte[] der) throws PkiException {
		this(pki, der, 0, der.length);
	}

	/**
	 * Each public constructor ends here. The DER is parsed again with the JCA X.509 factory, and
	 * any failure there becomes a PkiException, even when the ASN.1 parser accepted the
	 * certificate.
	 */
	private JCEX509Certificate(JCEPki pki, net.belrerix.pki.encoding.asn1.pki.X509Certificate cert)
			throws PkiException {
		this.pki = pki;
		this.cert = cert;
		try {
			x = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(cert.derEncode()));
		} catch (Exception e) {
			throw new PkiException("bad cert: " + e.getMessage(), e);
		}
	}

	X509CertificateAndPrivateKey getCertAndPrivateKey() {
		return certAndPrivateKey;
	}

	PrivateKey getJCEPrivateKey() {
		return privateKey;
	}

	boolean isInValidity() throws PkiException {
		return cert.isInValidity();
	}

	boolean isInValidity(Date time) throws PkiException {
		return cert.isInValidity(time);
	}

	/**
	 * Parses the configured base64 strings anew on every call. Entries that fail to parse are
	 * skipped, and a null list gives an empty array.
	 */
	private static net.belrerix.pki.encoding.asn1.pki.X509Certificate[] parse(List<String> base64s) {
		List<net.belrerix.pki.encoding.asn1.pki.X509Certificate> certs = new ArrayList<net.belrerix.pki.encoding.asn1.pki.X509Certificate>();
		if (base64s != null) {
			for (String s : base64s) {
				try {
					certs.add(new net.belrerix.pki.encoding.asn1.pki.X509Certificate(s));
				} catch (PkiException e) {
					// a configured certificate that does not parse is left out
				}
			}
		}
		return certs.toArray(new net.belrerix.pki.encoding.asn1.pki.X509Certificate[0]);
	}

	/**
	 * Checks the name match first, then the signature with the candidate's public key, and counts
	 * any PkiException as not issued. When c and issuer are the same certificate, this is the
	 * self-signed test.
	 */
	private static boolean isIssuedBy(net.belrerix.pki.encoding.asn1.pki.X509Certificate c,
			net.belrerix.pki.encoding.asn1.pki.X509Certificate issuer) {
		try {
			return c.getIssuer().equals(issuer.getSubject())
					&& c.verifySignature(new JCEVerifier(), issuer.getSubjectPublicKeyInfo().getPublicKey());
		} catch (PkiException e) {
			return false;
		}
	}

	/**
	 * This certificate, then each issuer found among the CA and root certificates, up to a
	 * self-signed one or the last issuer found.
	 */
	private List<net.belrerix.pki.encoding.asn1.pki.X509Certificate> buildPath() {
		// Roots are listed before CA certificates, and the first candidate that matches wins, so a
		// root is preferred when both would match.
		List<net.belrerix.pki.encoding.asn1.pki.X509Certificate> known = new ArrayList<net.belrerix.pki.encoding.asn1.pki.X509Certificate>(
				Arrays.asList(parse(pki.getRootCerts())));
		known.addAll(Arrays.asList(parse(pki.getCACerts())));
		List<net.belrerix.pki.encoding.asn1.pki.X509Certificate> path = new ArrayList<net.belrerix.pki.encoding.asn1.pki.X509Certificate>();
		path.add(cert);
		net.belrerix.pki.encoding.asn1.pki.X509Certificate cur = cert;
		// Stops at a self-signed certificate, when no unused issuer is found, or once the path is
		// longer than the known list. For example, with known root R and CA C and an end
		// certificate E issued by C, the path grows E, C, R and ends because R is self-signed.
		while (!isIssuedBy(cur, cur) && path.size() <= known.size()) {
			net.belrerix.pki.encoding.asn1.pki.X509Certificate next = null;
			for (net.belrerix.pki.encoding.asn1.pki.X509Certificate k : known) {
				// Candidates already on the path are skipped, so no certificate is added twice.
				if (!path.contains(k) && isIssuedBy(cur, k)) {
					next = k;
					break;
				}
			}
			if (next == null) {
				break;
			}
			path.add(next);
			cur = next;
		}
		return path;
	}

	@Override
	public net.belrerix.pki.global.X509Certificate[] buildCertPath() throws PkiException {
		List<net.belrerix.pki.encoding.asn1.pki.X509Certificate> path = buildPath();
		net.belrerix.pki.global.X509Certificate[] certs = new net.belrerix.pki.global.X509Certificate[path.size()];
		// Slot 0 is this object, so any private key stays with it; the issuers are new wrappers
		// without keys.
		certs[0] = this;
		for (int i = 1; i < certs.length; i++) {
			certs[i] = new JCEX509Certificate(pki, path.get(i));
		}
		return certs;
	}

	/**
	 * Checks the path up to a configured root: signatures, CA issuers, unknown critical
	 * extensions not in ignoreCertExtension, and validity unless verifySignatureOption is 0.
	 * Revocation is not looked up, so asking for it gives -1.
	 */
	@Override
	public int verify(int validityType) throws PkiException {
		List<net.belrerix.pki.encoding.asn1.pki.X509Certificate> path = buildPath();
		net.belrerix.pki.encoding.asn1.pki.X509Certificate root = path.get(path.size() - 1);
		// The last certificate must be self-signed and in the root list, so a chain that stops at
		// a CA or an unlisted root throws.
		if (!isIssuedBy(root, root) || !Arrays.asList(parse(pki.getRootCerts())).contains(root)) {
			throw new PkiException("no trusted root");
		}
		// One time is used for the whole path, so all certificates are checked against the same
		// moment.
		Date now = new Date();
		IgnoreExtension ignore = pki.getIgnoreExtension();
		for (int i = 0; i < path.size(); i++) {
			JCEX509Certificate c = i == 0 ? this : new JCEX509Certificate(pki, path.get(i));
			if (pki.isVerifyValidity() && !c.isInValidity(now)) {
				throw new PkiException("cert not in validity: " + c.getSubject());
			}
			// Certificates after the first must be CAs. getBasicConstraints is -1 for a non-CA,
			// and when keyUsage is present, bit 0x20 (index 5, keyCertSign) must be set; a
			// certificate with no keyUsage passes.
			if (i > 0 && (c.x.getBasicConstraints() < 0 || (c.x.getKeyUsage() != null && (c.getKeyUsage() & 0x20) == 0))) {
				throw new PkiException("issuer is not CA: " + c.getSubject());
			}
			if (c.x.getCriticalExtensionOIDs() != null) {
				for (String oid : c.x.getCriticalExtensionOIDs()) {
					// A critical extension passes if it is in KNOWN_CRITICAL or the configured
					// IgnoreExtension can process it.
					if (!KNOWN_CRITICAL.contains(oid) && !ignore.canProcess(oid)) {
						throw new PkiException("unsupported critical extension " + oid);
					}
				}
			}
		}
		// Failures above throw, so 0 is never returned. For example, validityType 16 gives -1 and
		// 0 gives 1. Bits outside 1, 2, 16 and 32 do not affect the result.
		return (validityType & (1 | 2 | 16 | 32)) != 0 ? -1 : 1;
	}

	@Override
	public RevokeInfo getRevokeInfo() throws PkiException {
		// Throws on every call, because verify never records a revocation.
		throw new PkiException("not call verify or cert not revoked");
	}

	@Override
	public byte[] computeThumbprint(String digestAlgorithm) throws PkiException {
		// The hash comes from the Pki by OID and runs over the full DER encoding.
		IHash hash = pki.getHashObject(digestAlgorithm);
		if (hash == null) {
			throw new PkiException("no hash algo");
		}
		byte[] der = derEncode();
		hash.update(der, 0, der.length);
		return hash.doFinal();
	}

	@Override
	public byte[] derEncode() {
		return cert.derEncode();
	}

	@Override
	public String pemEncode() {
		return cert.pemEncode();
	}

	@Override
	public JCEX509Certificate dup() throws PkiException {
		// The JCA form is rebuilt from the DER, and the key fields are carried over to the new
		// wrapper.
		JCEX509Certificate c = new JCEX509Certificate(pki, cert);
		c.certAndPrivateKey = certAndPrivateKey;
		c.privateKey = privateKey;
		return c;
	}

	// ---- names

	private static String[] values(X500Name name, String oid) throws PkiException {
		// Walks every RDN and every attribute in it, in order, collecting each value with the OID.
		// It returns null rather than an empty array when none match, which is how a missing DN
		// item reaches callers.
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < name.size(); i++) {
			for (int j = 0; j < name.get(i).getASN1Object().size(); j++) {
				AttributeTypeAndValue tv = name.get(i).get(j);
				if (tv.getType().equals(oid)) {
					values.add(tv.getStringValue());
				}
			}
		}
		return values.isEmpty() ? null : values.toArray(new String[0]);
	}

	private static String value(X500Name name, String oid) throws PkiException {
		String[] v = values(name, oid);
		// When an item appears more than once, the single-value getters return the first match.
		return v == null ? null : v[0];
	}

	@Override
	public String getSubject() throws PkiException {
		return cert.getSubject().getLdapName();
	}

	@Override
	public String getIssuer() throws PkiException {
		return cert.getIssuer().getLdapName();
	}

	@Override
	public String getC() throws PkiException {
		return value(cert.getSubject(), X500Name.COUNTRYNAME_OID);
	}

	@Override
	public String[] getCN() throws PkiException {
		return values(cert.getSubject(), X500Name.COMMONNAME_OID);
	}

	@Override
	public String getL() throws PkiException {
		return value(cert.getSubject(), X500Name.LOCALITYNAME_OID);
	}

	@Override
	public String getO() throws PkiException {
		return value(cert.getSubject(), "2.5.4.10");
	}

	@Override
	public String[] getOU() throws PkiException {
		return values(cert.getSubject(), "2.5.4.11");
	}

	@Override
	public String getST() throws PkiException {
		return value(cert.getSubject(), "2.5.4.8");
	}

	@Override
	public String[] getEmail() throws PkiException {
		return values(cert.getSubject(), X500Name.EMAILADDRESS_OID);
	}

	@Override
	public String getIssuerC() throws PkiException {
		return value(cert.getIssuer(), X500Name.COUNTRYNAME_OID);
	}

	@Override
	public String[] getIssuerCN() throws PkiException {
		return values(cert.getIssuer(), X500Name.COMMONNAME_OID);
	}

	@Override
	public String getIssuerL() throws PkiException {
		return value(cert.getIssuer(), X500Name.LOCALITYNAME_OID);
	}

	@Override
	public String getIssuerO() throws PkiException {
		return value(cert.getIssuer(), "2.5.4.10");
	}

	@Override
	public String[] getIssuerOU() throws PkiException {
		return values(cert.getIssuer(), "2.5.4.11");
	}

	@Override
	public String getIssuerST() throws PkiException {
		return value(cert.getIssuer(), "2.5.4.8");
	}

	@Override
	public String getSerialNumber() throws PkiException {
		// The serial number bytes are returned as hex text.
		return Hex.encode(true, cert.getSerialNumber());
	}

	@Override
	public Date getValidityStart() throws PkiException {
		return cert.getNotBefore();
	}

	@Override
	public Date getValidityEnd() throws PkiException {
		return cert.getNotAfter();
	}

	// ---- extensions

	private Extension getExtension(String oid) throws PkiException {
		// A certificate without an extensions block gives null for every lookup.
		Extensions exts = cert.getExtensions();
		return exts == null ? null : exts.get(oid);
	}

	private String[] altNames(int type) throws PkiException {
		Collection<List<?>> names;
		try {
			// JCA returns each name as a list of tag number and value. Entries whose tag equals
			// type are kept and their value is cast to String, which is the JCA form for the DNS
			// (2) and IP (7) tags used here. No matching entry gives null.
			names = x.getSubjectAlternativeNames();
		} catch (Exception e) {
			throw new PkiException("bad subjectAltName", e);
		}
		List<String> values = new ArrayList<String>();
		if (names != null) {
			for (List<?> n : names) {
				if (((Integer) n.get(0)).intValue() == type) {
					values.add((String) n.get(1));
				}
			}
		}
		return values.isEmpty() ? null : values.toArray(new String[0]);
	}

	@Override
	public String[] getDNS() throws PkiException {
		return altNames(2);
	}

	@Override
	public String[] getIP() throws PkiException {
		return altNames(7);
	}

	/**
	 * The user principal name otherName (1.3.6.1.4.1.311.20.2.3) of subjectAltName.
	 */
	@Override
	public String getUPN() throws PkiException {
		Extension ext = getExtension("2.5.29.17");
		if (ext == null) {
			return null;
		}
		// Walks the names in order and returns the first otherName whose type is the UPN OID,
		// converted to a string the same way a DN attribute is.
		GeneralNames names = (GeneralNames) ext.getExtensionObject();
		for (int i = 0; i < names.size(); i++) {
			GeneralName name = names.get(i);
			if (name.getType() == GeneralName.OTHERNAME_TYPE) {
				OtherName other = new OtherName((Sequence) name.getValue());
				if (other.getType().equals(OtherName.UPN_OID)) {
					return new AttributeTypeAndValue(OtherName.UPN_OID, other.getValue()).getStringValue();
				}
			}
		}
		return null;
	}

	@Override
	public String[] getExtKeyUsage() throws PkiException {
		List<String> ekus;
		try {
			ekus = x.getExtendedKeyUsage();
		} catch (Exception e) {
			throw new PkiException("bad extKeyUsage", e);
		}
		// Keeps the JCA order; null when the extension is absent.
		return ekus == null ? null : ekus.toArray(new String[0]);
	}

	@Override
	public int getKeyUsage() {
		// JCA gives one boolean per bit with index 0 first, and bit i becomes 1 << i. For example,
		// indexes 0 and 2 give 5; a certificate with no keyUsage gives 0.
		boolean[] ku = x.getKeyUsage();
		int bits = 0;
		for (int i = 0; ku != null && i < ku.length; i++) {
			if (ku[i]) {
				bits |= 1 << i;
			}
		}
		return bits;
	}

	@Override
	public String getStringExtension(String oid) throws PkiException {
		Extension ext = getExtension(oid);
		if (ext == null) {
			return null;
		}
		// The extension value is decoded as any ASN.1 type and then turned into a string the same
		// way a DN attribute is.
		ASN1Object value = ASN1Object.decode(ext.getExtensionValue(), AnyType.getInstance());
		return new AttributeTypeAndValue(oid, value).getStringValue();
	}

	@Override
	public byte[] getSubjectPublicKeyIdentifier() throws PkiException {
		Extension ext = getExtension("2.5.29.14");
		return ext == null ? null : ((OctetStringExtension) ext.getExtensionObject()).getValue();
	}

	@Override
	public int getCertClass() {
		// The order of checks sets precedence: a CA wins over everything, then a self-signed
		// certificate, then the extKeyUsage checks in the order shown. Self-signed here means
		// equal names only, without the signature check that isIssuedBy adds.
		if (x.getBasicConstraints() >= 0) {
			return 3;
		}
		if (x.getSubjectX500Principal().equals(x.getIssuerX500Principal())) {
			return 1;
		}
		try {
			List<String> ekus = x.getExtendedKeyUsage();
			if (ekus != null) {
				if (ekus.contains("1.3.6.1.5.5.7.3.8")) {
					return 4;
				}
				if (ekus.contains("1.3.6.1.5.5.7.3.9")) {
					return 5;
				}
				if (ekus.contains("1.3.6.1.5.5.7.3.1")) {
					return 10;
				}
			}
		} catch (Exception e) {
			// an unreadable extKeyUsage classes nothing
		}
		return 0;
	}

	// ---- the key

	@Override
	public int getPublicKeyType() {
		try {
			SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
			AlgorithmIdentifier alg = spki.getAlgorithm();
			// RSA is recognized by the algorithm OID alone; EC keys also need a named-curve
			// parameter that is listed in CURVES.
			if (alg.getOid().equals("1.2.840.113549.1.1.1")) {
				return 1;
			}
			if (alg.getOid().equals("1.2.840.10045.2.1") && alg.getParam() != null) {
				// A PkiException raised anywhere in this block gives -1.
				String curve = ((ObjectIdentifier) alg.getParam().to(ObjectIdentifierType.getInstance())).getString();
				for (String[] c : CURVES) {
					if (c[0].equals(curve)) {
						return java.lang.Integer.parseInt(c[1]);
					}
				}
			}
		} catch (PkiException e) {
			// an unreadable key has no type
		}
		return -1;
	}

	@Override
	public int getPublicKeyBits() {
		// SM2 is answered directly as 256. Otherwise the result is the RSA modulus length or the
		// EC field size, for example 2048 for a 2048-bit modulus, and -1 for other key types.
		if (getPublicKeyType() == 2) {
			return 256;
		}
		PublicKey key = x.getPublicKey();
		if (key instanceof RSAKey) {
			return ((RSAKey) key).getModulus().bitLength();
		}
		if (key instanceof ECKey) {
			return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
		}
		return -1;
	}

	private ECCPublicKey getSM2PublicKey() throws PkiException {
		// Reads the raw subjectPublicKey bits as a point on the SM2 curve; a null parse result
		// becomes an exception.
		ECCPublicKey key = ECCPublicKey.Parse(Curve.getSM2Curve(),
				cert.getSubjectPublicKeyInfo().getSubjectPublicKey().getValue());
		if (key == null) {
			throw new PkiException("bad sm2 public key");
		}
		return key;
	}

	/**
	 * Loads the private key of this certificate from the key store with the password.
	 */
	@Override
	public void getPrivateKey(String pin) throws PkiException {
		// The key is looked up by this certificate's DER and the PIN. After that, the signer and
		// decrypter are rebuilt over it, and newSignObject and newPrivateKeyDecryptObject stop
		// throwing.
		PrivateKey key = pki.getPrivateKey(derEncode(), pin);
		certAndPrivateKey = new X509CertificateAndPrivateKey(cert, new JCESigner(key), new JCEPrivateKeyDecrypter(key));
		privateKey = key;
	}

	@Override
	public Device getDevice() throws PkiException {
		throw new UnsupportedException("unsupport getDevice");
	}

	private void checkPrivateKey() throws PkiException {
		if (privateKey == null) {
			throw new PkiException("no private key");
		}
	}

	@Override
	public ISign newSignObject() throws PkiException {
		checkPrivateKey();
		// JCEPki chooses the algorithm from the key-type code; null means it has none for that
		// type.
		AlgorithmIdentifier algo = pki.getSignatureAlgo(getPublicKeyType());
		if (algo == null) {
			throw new PkiException("getSignatureAlgo fail");
		}
		return new JCESign(algo.getOid(), privateKey);
	}

	@Override
	public IVerify newVerifyObject() throws PkiException {
		// SM2 keys bypass JCA and use this package's SM2 classes with the key taken from the SPKI;
		// other types use a JCA Signature set up with the JCA public key.
		if (getPublicKeyType() == 2) {
			return new SM2Verify(getSM2PublicKey());
		}
		AlgorithmIdentifier algo = pki.getSignatureAlgo(getPublicKeyType());
		if (algo == null) {
			throw new PkiException("getSignatureAlgo fail");
		}
		try {
			Signature signature = Signature.getInstance(algo.getOid());
			signature.initVerify(x.getPublicKey());
			return new JCEVerify(signature);
		} catch (Exception e) {
			throw new PkiException("create verify object fail: " + e.getMessage(), e);
		}
	}

	@Override
	public IPublicKeyEncrypt newPublicKeyEncryptObject() throws PkiException {
		if (getPublicKeyType() == 2) {
			// As with verification, SM2 keys use this package's SM2 class, while other types get a
			// JCA Cipher in encrypt mode.
			return new SM2Encrypt(getSM2PublicKey());
		}
		String algo = pki.getPublicKeyEncryptAlgo(getPublicKeyType());
		if (algo == null) {
			throw new PkiException("getPublicKeyEncryptAlgo fail");
		}
		try {
			Cipher cipher = Cipher.getInstance(algo);
			cipher.init(Cipher.ENCRYPT_MODE, x.getPublicKey());
			return new JCEPublicKeyEncrypt(cipher);
		} catch (Exception e) {
			throw new PkiException("create encrypt object fail: " + e.getMessage(), e);
		}
	}

	@Override
	public IPrivateKeyDecrypt newPrivateKeyDecryptObject() throws PkiException {
		checkPrivateKey();
		// The algorithm name comes from the same lookup that newPublicKeyEncryptObject uses for
		// non-SM2 keys.
		String algo = pki.getPublicKeyEncryptAlgo(getPublicKeyType());
		if (algo == null) {
			throw new PkiException("getPublicKeyEncryptAlgo fail");
		}
		return new JCEPrivateKeyDecrypt(algo, privateKey);
	}
}
