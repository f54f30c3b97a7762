/*
 * Implements the PKI facade on the Java Cryptography Architecture, configured by a JSON text
 * passed to init. init keeps the parsed object in json and, when keystoreName is given, loads that
 * keystore file and extracts the encryption and signing certificate and private key pairs. The
 * factory methods check the certificate they are given, read the options they need from json and
 * hand this instance to the objects they return. Signature and public-key encryption algorithms
 * are first looked up in configured lists matched by key type, then taken from per-type defaults.
 * Before init runs, json is null, so algorithm lookups fall back to the defaults and
 * getGetTimeStampObject throws.
 */
package net.belrerix.pki.impl.jce;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IntegerType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.IgnoreExtension;
import net.belrerix.pki.encoding.asn1.pki.JCEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;
import net.belrerix.pki.global.Device;
import net.belrerix.pki.global.IEnvelopedDataDecrypt;
import net.belrerix.pki.global.IEnvelopedDataEncrypt;
import net.belrerix.pki.global.IEnvelopedDataMultiStepDecrypt;
import net.belrerix.pki.global.IEnvelopedDataMultiStepEncrypt;
import net.belrerix.pki.global.IGenerateRandom;
import net.belrerix.pki.global.IGetTimeStamp;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.ISignedDataDetachedSign;
import net.belrerix.pki.global.ISignedDataDetachedVerify;
import net.belrerix.pki.global.ISignedDataMultiStepSign;
import net.belrerix.pki.global.ISignedDataMultiStepVerify;
import net.belrerix.pki.global.ISignedDataSign;
import net.belrerix.pki.global.ISignedDataVerify;
import net.belrerix.pki.global.IVerifyTimeStamp;
import net.belrerix.pki.global.Pki;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.PkiException;

/**
 * Methods that take a certificate accept only JCEX509Certificate, because only that class exposes
 * the key usage and private key they need.
 */
public final class JCEPki extends Pki {
	/**
	 * Set only by initCertFromKeyStore, after every requested alias has loaded; getPrivateKey
	 * needs it.
	 */
	private KeyStore keystore;
	/**
	 * Configuration from init; null until init has decoded an object. Every config getter checks
	 * for null first.
	 */
	private JSONObject json;
	/**
	 * Certificates loaded from the keystore aliases; getUserCert returns them and
	 * getEnvelopedDataDecryptObject() uses encCert.
	 */
	private JCEX509Certificate signCert = null;
	private JCEX509Certificate encCert = null;

	/**
	 * Reads the certificate and key stored under one alias, unlocking the key with the keystore
	 * password. The certificate is re-encoded into the library's own X509Certificate and paired
	 * with a signer and a decrypter that both wrap the same private key. A missing certificate, a
	 * missing key or a key that is not private each raise a PkiException, and JCA exceptions are
	 * rethrown with their type name as a message prefix.
	 */
	private JCEX509Certificate getCertFromKeyStore(KeyStore ks, String alias, String password) throws PkiException {
		try {
			Certificate cert = ks.getCertificate(alias);
			if (cert == null) {
				throw new PkiException("no cert");
			}
			Key key = ks.getKey(alias, password.toCharArray());
			if (key == null) {
				throw new PkiException("no key");
			}
			if (!(key instanceof PrivateKey)) {
				throw new PkiException("not private key");
			}
			PrivateKey privatekey = (PrivateKey)key;
			
			net.belrerix.pki.encoding.asn1.pki.X509Certificate certificate = new net.belrerix.pki.encoding.asn1.pki.X509Certificate(cert.getEncoded());
			net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey certAndPrivateKey = new net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey(certificate,new JCESigner(privatekey),new JCEPrivateKeyDecrypter(privatekey));
			return new JCEX509Certificate(this,certAndPrivateKey,privatekey);
		} catch (KeyStoreException e) {
			throw new PkiException("KeyStoreException:" + e.getMessage(), e);
		} catch (CertificateEncodingException e) {
			throw new PkiException("CertificateEncodingException:" + e.getMessage(), e);
		} catch (UnrecoverableKeyException e) {
			throw new PkiException("UnrecoverableKeyException:" + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PkiException("NoSuchAlgorithmException:" + e.getMessage(), e);
		}
	}

	/**
	 * Maps a signature AlgorithmIdentifier's OID to the integer code that
	 * getSignatureAlgoFromCrypto maps back, so the two tables are inverses over the same 20
	 * entries. Example: the OID returned there for 0x22 gives 34 here, which is 0x22. An OID not
	 * listed returns -1, and callers pass that on unchanged to SignedDataSignInfo. Adding an
	 * algorithm means adding it to both tables.
	 */
	static int getCryptoSignatureAlgo(net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier aid) {
		String oid = aid.getOid();

		if (oid.equals("1.2.840.113549.1.1.5")) {
			return 2;
		}
		if (oid.equals("1.2.840.113549.1.1.14")) {
			return 3;
		}
		if (oid.equals("1.2.840.113549.1.1.11")) {
			return 4;
		}
		if (oid.equals("1.2.840.113549.1.1.12")) {
			return 5;
		}
		if (oid.equals("1.2.840.113549.1.1.13")) {
			return 6;
		}
		if (oid.equals("1.2.840.113549.1.1.15")) {
			return 34;
		}
		if (oid.equals("1.2.840.113549.1.1.16")) {
			return 35;
		}
		if (oid.equals("2.16.840.1.101.3.4.3.13")) {
			return 36;
		}
		if (oid.equals("2.16.840.1.101.3.4.3.14")) {
			return 37;
		}
		if (oid.equals("2.16.840.1.101.3.4.3.15")) {
			return 38;
		}
		if (oid.equals("2.16.840.1.101.3.4.3.16")) {
			return 39;
		}

		if (oid.equals("1.2.840.10045.4.1")) {
			return 16;
		}
		if (oid.equals("1.2.840.10045.4.3.1")) {
			return 17;
		}
		if (oid.equals("1.2.840.10045.4.3.2")) {
			return 18;
		}
		if (oid.equals("1.2.840.10045.4.3.3")) {
			return 19;
		}
		if (oid.equals("1.2.840.10045.4.3.4")) {
			return 20;
		}
		if (oid.equals("2.16.840.1.101.3.4.3.9")) {
			return 40;
		}
		if (oid.equals("2.16.840.1.101.3.4.3.10")) {
			return 41;
		}
		if (oid.equals("2.16.840.1.101.3.4.3.11")) {
			return 42;
		}
		if (oid.equals("2.16.840.1.101.3.4.3.12")) {
			return 43;
		}

		if (oid.equals("1.2.156.10197.1.501")) {
			return 25;
		}
		
		return -1;
	}
	/**
	 * Fallback when no configured entry matches. Only key types 1 and 2 have a default, so any
	 * other type returns null.
	 */
	private String getDefaultPublicKeyEncryptAlgo(int publicKeyType) {
		// RSA
		if (publicKeyType == 1) {
			return "1.2.840.113549.1.1.1";
		}
		
		// SM2
		if (publicKeyType == 2) {
			return "1.2.156.10197.1.301.3";
		}
		return null;
	}
	/**
	 * Fallback signature algorithm per key type. It covers the same types that matchPublicKey
	 * recognises (1, 2, 10, 3, 4, 5); any other type returns null, which the sign factories turn
	 * into "getSignatureAlgo fail". Types 1 and 2 are built with the NullParam factory and the
	 * others without it, matching getSignatureAlgoFromCrypto.
	 */
	private net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier getDefaultSignatureAlgo(int publicKeyType) {
		if (publicKeyType == 1) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.11");
		}
		
		if (publicKeyType == 2) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.501");
		}
		
		if (publicKeyType == 10) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.1");
		}
		if (publicKeyType == 3) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.2");
		}
		if (publicKeyType == 4) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.3");
		}
		if (publicKeyType == 5) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.4");
		}

		return null;
	}
	/**
	 * Turns a configured encryption code into an OID string. This code space is separate from the
	 * signature codes: 0x10 means something different in getSignatureAlgoFromCrypto. Unknown codes
	 * return null so the caller tries the next entry.
	 */
	private String getPublicKeyEncryptAlgoFromCrypto(int Algo) {
		if (Algo == 0x10) {
			return "1.2.840.113549.1.1.1";
		}
		
		if (Algo == 0x40) {
			return "1.2.156.10197.1.301.3";
		}
		
		return null;
	}
	/**
	 * Turns a configured signature code into an AlgorithmIdentifier. Each code uses one of two
	 * factories (with or without NullParam), and a new entry must keep the same factory choice as
	 * its counterpart group. Unknown codes return null, which makes getSignatureAlgo move on to
	 * the next config entry.
	 */
	private net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier getSignatureAlgoFromCrypto(int Algo) {
		if (Algo == 0x2) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.5");
		}
		
		if (Algo == 0x3) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.14");
		}
		
		if (Algo == 0x4) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.11");
		}
		
		if (Algo == 0x5) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.12");
		}
		
		if (Algo == 0x6) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.13");
		}
		
		if (Algo == 0x22) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.15");
		}
		
		if (Algo == 0x23) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.16");
		}
		
		if (Algo == 0x24) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.3.13");
		}
		
		if (Algo == 0x25) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.3.14");
		}
		
		if (Algo == 0x26) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.3.15");
		}
		
		if (Algo == 0x27) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.3.16");
		}
		
		if (Algo == 0x10) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.1");
		}
		
		if (Algo == 0x11) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.1");
		}
		
		if (Algo == 0x12) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.2");
		}
		
		if (Algo == 0x13) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.3");
		}
		
		if (Algo == 0x14) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.4");
		}
		
		if (Algo == 0x28) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.3.9");
		}
		
		if (Algo == 0x29) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.3.10");
		}
		
		if (Algo == 0x2a) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.3.11");
		}
		
		if (Algo == 0x2b) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.3.12");
		}
		
		if (Algo == 0x19) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.501");
		}
				
		return null;

	}
	/**
	 * Expects the config to hold {"timestamp":{"tsa":[{...},...]}} and builds one TimeStampInfo
	 * per array item, in array order. A missing or non-object "timestamp", a non-array or empty
	 * "tsa", or any single non-object item fails the whole lookup; items are never skipped.
	 */
	private ArrayList<TimeStampInfo> getTimstampConfig() throws PkiException {
		if (json == null) {
			throw new PkiException("no timestamp config");
		}
		
		ArrayList<TimeStampInfo> list = new ArrayList<TimeStampInfo>();
		
		JSON timestamp = json.getValue("timestamp");
		if (timestamp == null) {
			throw new PkiException("no timestamp config");
		}
		if (!(timestamp instanceof JSONObject)) {
			throw new PkiException("timestamp config error,not Object");
		}
		
		JSON tsa = ((JSONObject)timestamp).getValue("tsa");
		if (!(tsa instanceof JSONArray)) {
			throw new PkiException("timestamp config error,tsa not array");
		}
		
		JSONArray tsaArray = (JSONArray)tsa;
		int size = tsaArray.size();
		if (size == 0) {
			throw new PkiException("timestamp config error,tsa no item");
		}
		
		for (int i=0; i!=size; ++i) {
			JSON itemtsa = tsaArray.get(i);
			if (!(itemtsa instanceof JSONObject)) {
				throw new PkiException("timestamp config error,tsa item not Object");
			}
			
			list.add(new TimeStampInfo((JSONObject)itemtsa));
		}
		
		return list;
	}

	/**
	 * Only the keystoreName key decides whether a keystore is used. When it is absent the method
	 * returns at once and leaves the keystore and both certificates as they were. keystoreType
	 * defaults to the JCA default type. keystorePwd is required and unlocks both the store and
	 * every key. At least one of the two alias keys must be present.
	 */
	private void initCertFromKeyStore(JSONObject json) throws PkiException {
		final JSON keystoreName = json.getValue("keystoreName");
		if (keystoreName == null) {
			return;
		}
		if (!(keystoreName instanceof JSONString)) {
			throw new PkiException("bad json param,keystoreName not string");
		}

		final String sKeystoreName = ((JSONString)keystoreName).getString();

		String keystoreType;
		JSON jKeystoreType = json.getValue("keystoreType");
		if (jKeystoreType != null) {
			if (!(jKeystoreType instanceof JSONString)) {
				throw new PkiException("bad json param,keystoreType not string");
			}
			keystoreType = ((JSONString)jKeystoreType).getString();
		} else {
			keystoreType = KeyStore.getDefaultType();
		}

		JSON keystorePwd = json.getValue("keystorePwd");
		if (keystorePwd == null) {
			throw new PkiException("bad json param,no keystorePwd");
		}
		if (!(keystorePwd instanceof JSONString)) {
			throw new PkiException("bad json param,keystorePwd not string");
		}
		final String sPwd = ((JSONString)keystorePwd).getString();

		String keystoreEncAlias = null;
		JSON jKeystoreEncAlias = json.getValue("keystoreEncAlias");
		if (jKeystoreEncAlias != null) {
			if (!(jKeystoreEncAlias instanceof JSONString)) {
				throw new PkiException("bad json param,keystoreEncAlias not string");
			}
			keystoreEncAlias = ((JSONString)jKeystoreEncAlias).getString();
		}
		String keystoreSignAlias = null;
		JSON jKeystoreSignAlias = json.getValue("keystoreSignAlias");
		if (jKeystoreSignAlias != null) {
			if (!(jKeystoreSignAlias instanceof JSONString)) {
				throw new PkiException("bad json param,keystoreSignAlias not string");
			}
			keystoreSignAlias = ((JSONString)jKeystoreSignAlias).getString();
		}
		if (keystoreEncAlias == null && keystoreSignAlias == null) {
			throw new PkiException("bad json param,neither keystoreSignAlias nor keystoreSignAlias");
		}

		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(sKeystoreName);
			KeyStore ks = KeyStore.getInstance(keystoreType);
			ks.load(fileInputStream,sPwd.toCharArray());
			
			// The encryption certificate is loaded before the signing certificate. keystore is
			// assigned only after both loads succeed, so a failure on either alias leaves the
			// field unchanged.
			if (keystoreEncAlias != null) {
				encCert = getCertFromKeyStore(ks,keystoreEncAlias,sPwd);
			} else {
				encCert = null;
			}
			if (keystoreSignAlias != null) {
				signCert = getCertFromKeyStore(ks,keystoreSignAlias,sPwd);
			} else {
				signCert = null;
			}

			keystore = ks;
		} catch (IOException e) {
			throw new PkiException("IOException:" + e.getMessage());
		} catch (KeyStoreException e) {
			throw new PkiException("KeyStoreException:" + e.getMessage());
		} catch (CertificateException e) {
			throw new PkiException("CertificateException:" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new PkiException("NoSuchAlgorithmException:" + e.getMessage());
		} finally {
			if (fileInputStream != null) {
				try {fileInputStream.close();}catch(IOException e) {}
			}
		}
	}
	/**
	 * Checks whether a config key descriptor such as {"algo":4,"curve":7} fits the key type. Type
	 * 1 needs algo 1 and ignores curve. Every other type needs algo 4 plus a numeric curve: type 2
	 * needs curve 7, type 10 needs curve 2, and types 3, 4 and 5 need the curve equal to the type.
	 * Example: {"algo":4,"curve":3} matches type 3 only. Non-objects, non-numeric fields and
	 * unlisted types give false.
	 */
	private boolean matchPublicKey(JSON json,int publicKeyType) {
		if (!(json instanceof JSONObject)) {
			return false;
		}

		JSONObject publicKey = (JSONObject)json;

		JSON jalgo = publicKey.getValue("algo");
		if (!(jalgo instanceof JSONNumber)) {
			return false;
		}
		JSONNumber jnAlgo = (JSONNumber)jalgo;
		if (publicKeyType == 1) {
			if (jnAlgo.getNumber().intValue() != 1) {
				return false;
			}
			return true;
		}
		if (jnAlgo.getNumber().intValue() != 4) {
			return false;
		}
		jalgo = publicKey.getValue("curve");
		if (!(jalgo instanceof JSONNumber)) {
			return false;
		}
		jnAlgo = (JSONNumber)jalgo;
		
		if (publicKeyType == 2) {
			if (jnAlgo.getNumber().intValue() != 7) {
				return false;
			}
			return true;
		}
		
		if (publicKeyType == 10) {
			if (jnAlgo.getNumber().intValue() != 2) {
				return false;
			}
			return true;
		}
		
		if (publicKeyType == 3) {
			if (jnAlgo.getNumber().intValue() != 3) {
				return false;
			}
			return true;
		}
		
		if (publicKeyType == 4) {
			if (jnAlgo.getNumber().intValue() != 4) {
				return false;
			}
			return true;
		}
		
		if (publicKeyType == 5) {
			if (jnAlgo.getNumber().intValue() != 5) {
				return false;
			}
			return true;
		}
		return false;
	}
	/**
	 * Sniffs the DER bytes in str[offset, offset+len) without decoding them fully. It returns 0
	 * when the bytes are not SignedData, -1 when the encapsulated content holds only its type, and
	 * 1 otherwise. Any exception thrown while parsing also counts as 0. l counts the header bytes
	 * consumed from offset, so each later stream can restart at the element being checked.
	 */
	private int maybeSignedData(byte[] str,int offset,int len) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(str,offset,len);
			ASN1Object.LongOutputParam outparam = new ASN1Object.LongOutputParam();

			ASN1Object.ASN1Tag o = ASN1Object.decodeTag(in,outparam);
			// The outer element must be a universal constructed SEQUENCE (tag 16); the bytes of
			// its tag and length are added to l.
			if (o.tagClass != ASN1Object.Universal || o.isConstructed != true || o.tagNumber != 0x10) {
				return 0;
			}
			long l = outparam.value;

			ASN1Object.decodeLength(in,outparam);
			l += outparam.value;

			// The first inner tag is only peeked at: when it is an OBJECT IDENTIFIER the input is
			// a ContentInfo wrapper, otherwise the SEQUENCE is taken to be the SignedData body
			// itself, and qq re-reads that element from offset + l.
			o = ASN1Object.decodeTag(in,outparam);
			if (o.tagClass == ASN1Object.Universal && o.isConstructed == false && o.tagNumber == 0x6) {
				// ContentInfo wrapper: check the content type and step into the inner SignedData
				ByteArrayInputStream oidIn = new ByteArrayInputStream(str,offset + (int)l,len - (int)l);
				ASN1Object oidObject = ASN1Object.decode(oidIn,ObjectIdentifierType.getInstance(),outparam);
				if (oidObject == null) {
					return 0;
				}
				l += outparam.value;

				String oid = ((ObjectIdentifier)oidObject).getString();
				// Only the two listed content-type OIDs are accepted; any other wrapped type is
				// reported as not SignedData.
				if (!oid.equals("1.2.840.113549.1.7.2") && !oid.equals("1.2.156.10197.6.1.4.2.2")){
					return 0;
				}

				o = ASN1Object.decodeTag(oidIn,outparam);
				if (o.tagClass != ASN1Object.Context || o.isConstructed != true || o.tagNumber != 0x0) {
					return 0;
				}
				l += outparam.value;

				ASN1Object.decodeLength(oidIn,outparam);
				l += outparam.value;

				o = ASN1Object.decodeTag(oidIn,outparam);
				if (o.tagClass != ASN1Object.Universal || o.isConstructed != true || o.tagNumber != 0x10) {
					return 0;
				}
				l += outparam.value;

				ASN1Object.decodeLength(oidIn,outparam);
				l += outparam.value;
			}

			// At this point l points at the first field of the SignedData SEQUENCE. The version
			// INTEGER and the digestAlgorithms set must both decode, and they are skipped only to
			// reach the encapsulated content info.
			ByteArrayInputStream qq = new ByteArrayInputStream(str,offset + (int)l,len - (int)l);

			if (ASN1Object.decode(qq,IntegerType.getInstance(),outparam) == null) {
				return 0;
			}

			if (ASN1Object.decode(qq,ASN1TypeManager.getInstance().get("SignedData.digestAlgorithms"),outparam) == null) {
				return 0;
			}

			o = ASN1Object.decodeTag(qq,outparam);
			if (o.tagClass != ASN1Object.Universal || o.isConstructed != true || o.tagNumber != 0x10) {
				return 0;
			}
			// decodeLength returns the content length, and the following OID decode leaves its
			// encoded size in outparam.value. Example: a header announcing 11 content bytes
			// followed by an 11-byte OID means nothing comes after the type, so the data is
			// detached (-1).
			long contentInfoLength = ASN1Object.decodeLength(qq,outparam);
			if (ASN1Object.decode(qq,ObjectIdentifierType.getInstance(),outparam) == null) {
				return 0;
			}
			// encapsulated content holds only its type: detached signature
			if (contentInfoLength == outparam.value) {
				return -1;
			}
			return 1;
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public net.belrerix.pki.global.X509Certificate decodeCert(String base64text) throws PkiException {
		return new JCEX509Certificate(this,base64text);
	}

	@Override
	public net.belrerix.pki.global.X509Certificate decodeCert(byte[] b,int offset,int len) throws PkiException {
		return new JCEX509Certificate(this,b,offset,len);
	}

	@Override
	public List<Device> getAllDevice() throws UnsupportedException {
		throw new UnsupportedException("unsupport getAllDevice");
	}
	/**
	 * Returns the strings in the "caCert" array, in order, and silently skips items that are not
	 * strings. It returns null when there is no config or the key is not an array, and an empty
	 * list when the array holds no strings; callers can tell these two cases apart.
	 */
	ArrayList<String> getCACerts() {
		if (json == null) {
			return null;
		}

		JSON jcaCerts = json.getValue("caCert");
		if (!(jcaCerts instanceof JSONArray)) {
			return null;
		}

		ArrayList<String> caCerts = new ArrayList<String>();

		JSONArray jcaArray = (JSONArray)jcaCerts;
		int size = jcaArray.size();
		for (int i=0; i!=size; ++i) {
			JSON jcaItem = jcaArray.get(i);
			if (jcaItem instanceof JSONString) {
				caCerts.add(((JSONString)jcaItem).getString());
			}
		}
		return caCerts;
	}

	@Override
	public Device getDevice(String deviceid, String password)
			throws UnsupportedException {
		throw new UnsupportedException("unsupport getDevice");
	}

	/**
	 * Uses the keystore encryption certificate. When none was loaded, encCert is null and the
	 * instanceof check in the overload rejects it with "unknown cert class".
	 */
	@Override
	public IEnvelopedDataDecrypt getEnvelopedDataDecryptObject()
			throws PkiException {
		return getEnvelopedDataDecryptObject(encCert);
	}

	/**
	 * The checks run in order: certificate class, bit mask 4 of the key usage, then presence of a
	 * private key. Decryption options such as the ContentInfo form and the acceptable algorithms
	 * are read from json through EnvelopedDataDecryptInfo.
	 */
	@Override
	public IEnvelopedDataDecrypt getEnvelopedDataDecryptObject(
			net.belrerix.pki.global.X509Certificate x509Certificate) throws PkiException {
		if (!(x509Certificate instanceof JCEX509Certificate)) {
			throw new PkiException("unknown cert class");
		}
		JCEX509Certificate jceCert = (JCEX509Certificate)x509Certificate;

		int ku = jceCert.getKeyUsage();
		if ((ku & 4) == 0) {
			throw new PkiException("not enc cert");
		}

		X509CertificateAndPrivateKey certAndPrivateKey = jceCert.getCertAndPrivateKey();
		if (certAndPrivateKey == null) {
			throw new PkiException("no private key");
		}

		EnvelopedDataDecryptInfo info = new EnvelopedDataDecryptInfo(json);

		return new JCEEnvelopedDataDecrypt(this,certAndPrivateKey,info.isContentInfo,info.acceptableAlgos);
	}

	@Override
	public IEnvelopedDataEncrypt getEnvelopedDataEncryptObject()
			throws PkiException {
		// Needs no certificate or keystore; the output format, recipient identifier type and
		// content algorithm all come from json through EnvelopedDataEncryptInfo.
		EnvelopedDataEncryptInfo info = new EnvelopedDataEncryptInfo(json);

		return new JCEEnvelopedDataEncrypt(info.isContentInfo,info.certIdType,info.encAlgo,info.isQ7);
	}

	@Override
	public IEnvelopedDataMultiStepDecrypt getEnvelopedDataMultiStepDecryptObject()
			throws UnsupportedException {
		throw new UnsupportedException("unsupport getEnvelopedDataMultiStepDecryptObject");
	}

	@Override
	public IEnvelopedDataMultiStepDecrypt getEnvelopedDataMultiStepDecryptObject(
			net.belrerix.pki.global.X509Certificate x509Certificate) throws UnsupportedException {
		throw new UnsupportedException("unsupport getEnvelopedDataMultiStepDecryptObject");
	}

	@Override
	public IEnvelopedDataMultiStepEncrypt getEnvelopedDataMultiStepEncryptObject()
			throws UnsupportedException {
		throw new UnsupportedException("unsupport getEnvelopedDataMultiStepEncryptObject");
	}

	@Override
	public IGenerateRandom getGenerateRandomObject() {
		return new JCEGenerateRandom();
	}

	/**
	 * Throws when json is null or has no usable timestamp section, so init with a "timestamp"
	 * entry must come first.
	 */
	@Override
	public IGetTimeStamp getGetTimeStampObject() throws PkiException {
		ArrayList<TimeStampInfo> list = getTimstampConfig();
		return new JCEGetTimeStamp(this,list);
	}

	/**
	 * A null OID returns null rather than throwing. The JCA is tried first; only when it has no
	 * such algorithm does the method fall back to the built-in SM3 class, and only for the name
	 * "SM3" in any letter case or the OID string compared below. Anything else becomes an
	 * UnsupportedException that keeps the cause.
	 */
	@Override
	public IHash getHashObject(String oid) throws UnsupportedException {
		if (oid == null) {
			return null;
		}

		try {
			return new JCEHash(oid);
		} catch (NoSuchAlgorithmException e) {
			if ("SM3".equalsIgnoreCase(oid)) {
				return new SM3();
			}
			if ("1.2.156.10197.1.401".equals(oid)) {
				return new SM3();
			}
			throw new UnsupportedException("unsupported hash algo " + oid,e);
		}
	}

	/**
	 * Never returns null: a missing config, a missing key or a non-array value all give an empty
	 * IgnoreExtension. Only the string items of "ignoreCertExtension" are added.
	 */
	IgnoreExtension getIgnoreExtension() {
		IgnoreExtension ignoreExtension = new IgnoreExtension();
		if (json == null) {
			return ignoreExtension;
		}

		JSON jIgnoreCertExtension = json.getValue("ignoreCertExtension");
		if (jIgnoreCertExtension == null) {
			return ignoreExtension;
		}
		if (!(jIgnoreCertExtension instanceof JSONArray)) {
			return ignoreExtension;
		}

		JSONArray jIgnoreCertExtensionArray = (JSONArray)jIgnoreCertExtension;
		int size = jIgnoreCertExtensionArray.size();
		for (int i=0; i!=size; ++i) {
			JSON item = jIgnoreCertExtensionArray.get(i);
			if (item instanceof JSONString) {
				ignoreExtension.add(((JSONString)item).getString());
			}
		}

		return ignoreExtension;
	}

	/**
	 * Finds the private key that belongs to a DER-encoded certificate. The certificate is parsed
	 * with the X.509 CertificateFactory, getCertificateAlias looks up the keystore entry holding
	 * an equal certificate, and the key under that alias is unlocked with the given password. This
	 * works only after init has loaded a keystore; otherwise it throws "no keystore".
	 */
	PrivateKey getPrivateKey(byte[] x509Certificate, String password) throws PkiException {
		if (keystore == null) {
			throw new PkiException("no keystore");
		}

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cert = cf.generateCertificate(new ByteArrayInputStream(x509Certificate));

			String alias = keystore.getCertificateAlias(cert);
			if (alias == null) {
				throw new PkiException("cert not in keystore");
			}

			Key key = keystore.getKey(alias,password.toCharArray());
			if (key == null) {
				throw new PkiException("no key");
			}
			if (!(key instanceof PrivateKey)) {
				throw new PkiException("not private key");
			}
						
			return (PrivateKey)key;
		} catch (KeyStoreException e) {
			throw new PkiException("KeyStoreException:" + e.getMessage(), e);
		} catch (UnrecoverableKeyException e) {
			throw new PkiException("UnrecoverableKeyException:" + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PkiException("NoSuchAlgorithmException:" + e.getMessage(), e);
		} catch (CertificateException e) {
			throw new PkiException("CertificateException:" + e.getMessage(), e);
		}
	}
	/**
	 * Reads "publicKeyEncryptAlgo" as a list of pairs [keyDescriptor, [code,...]]. The first pair
	 * whose descriptor matches the key type and whose first code maps to an OID wins; codes after
	 * the first are never read. Example: [[{"algo":1},[16]]] for type 1 gives the 0x10 entry.
	 * Malformed pairs are skipped, and when no pair qualifies the per-type default is used.
	 */
	String getPublicKeyEncryptAlgo(int publicKeyType) {
		if (json == null) {
			return getDefaultPublicKeyEncryptAlgo(publicKeyType);
		}

		JSON jpublicKeyEncryptAlgo = json.getValue("publicKeyEncryptAlgo");
		if (jpublicKeyEncryptAlgo == null) {
			return getDefaultPublicKeyEncryptAlgo(publicKeyType);
		}
		if (!(jpublicKeyEncryptAlgo instanceof JSONArray)) {
			return getDefaultPublicKeyEncryptAlgo(publicKeyType);
		}

		JSONArray jpkp = (JSONArray)jpublicKeyEncryptAlgo;
		int size = jpkp.size();
		for (int i=0; i!=size; ++i) {
			JSON jpke = jpkp.get(i);

			if (!(jpke instanceof JSONArray)) {
				continue;
			}

			JSONArray jpke_array = (JSONArray)jpke;
			if (jpke_array.size() != 2) {
				continue;
			}

			if (!matchPublicKey(jpke_array.get(0),publicKeyType)) {
				continue;
			}

			JSON jalgo = jpke_array.get(1);
			if (!(jalgo instanceof JSONArray)) {
				continue;
			}
			if (((JSONArray)jalgo).size() == 0) {
				continue;
			}

			jalgo = ((JSONArray)jalgo).get(0);
			if (!(jalgo instanceof JSONNumber)) {
				continue;
			}

			String publicKeyEncryptAlgo = getPublicKeyEncryptAlgoFromCrypto(((JSONNumber)jalgo).getNumber().intValue());
			if (publicKeyEncryptAlgo != null) {
				return publicKeyEncryptAlgo;
			}
		}
		return getDefaultPublicKeyEncryptAlgo(publicKeyType);
	}
	/**
	 * Same contract as getCACerts but for "rootCert": null when there is no config or the key is
	 * not an array, otherwise only the string items in order.
	 */
	ArrayList<String> getRootCerts() {
		if (json == null) {
			return null;
		}

		JSON jrootCerts = json.getValue("rootCert");
		if (!(jrootCerts instanceof JSONArray)) {
			return null;
		}

		ArrayList<String> rootCerts = new ArrayList<String>();

		JSONArray jrcArray = (JSONArray)jrootCerts;
		int size = jrcArray.size();
		for (int i=0; i!=size; ++i) {
			JSON jrcItem = jrcArray.get(i);
			if (jrcItem instanceof JSONString) {
				rootCerts.add(((JSONString)jrcItem).getString());
			}
		}
		return rootCerts;
	}

	/**
	 * Reads "signAlgo" in the same pair layout as publicKeyEncryptAlgo, matching each descriptor
	 * with matchPublicKey. Example: [[{"algo":4,"curve":3},[18]]] for key type 3 gives the 0x12
	 * identifier. Malformed or unmapped pairs are skipped, and the result can still be null for
	 * key types without a default.
	 */
	net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier getSignatureAlgo(int publicKeyType) {
		if (json == null) {
			return getDefaultSignatureAlgo(publicKeyType);
		}

		JSON signAlgo = json.getValue("signAlgo");
		if (signAlgo == null) {
			return getDefaultSignatureAlgo(publicKeyType);
		}
		if (!(signAlgo instanceof JSONArray)) {
			return getDefaultSignatureAlgo(publicKeyType);
		}

		JSONArray jsignAlgoArray = (JSONArray)signAlgo;
		int size = jsignAlgoArray.size();
		for (int i=0; i!=size; ++i) {
			JSON item = jsignAlgoArray.get(i);

			if (!(item instanceof JSONArray)) {
				continue;
			}

			JSONArray itemarray = (JSONArray)item;
			if (itemarray.size() != 2) {
				continue;
			}

			if (!matchPublicKey(itemarray.get(0),publicKeyType)) {
				continue;
			}

			JSON jalgo = itemarray.get(1);
			if (!(jalgo instanceof JSONArray)) {
				continue;
			}
			if (((JSONArray)jalgo).size() == 0) {
				continue;
			}

			jalgo = ((JSONArray)jalgo).get(0);
			if (!(jalgo instanceof JSONNumber)) {
				continue;
			}

			net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier signAlgorithmIdentifier = getSignatureAlgoFromCrypto(((JSONNumber)jalgo).getNumber().intValue());
			if (signAlgorithmIdentifier != null) {
				return signAlgorithmIdentifier;
			}
		}
		return getDefaultSignatureAlgo(publicKeyType);
	}

	/**
	 * Rejects certificates whose key usage has neither bit of mask 3 set, or that are outside
	 * their validity period. Unlike getSignedDataSignObject it does not check for a private key
	 * here; it passes the whole certificate on. The chosen algorithm's integer code, which is -1
	 * if unlisted, is handed to SignedDataSignInfo together with json.
	 */
	@Override
	public ISignedDataDetachedSign getSignedDataDetachedSignObject(
			net.belrerix.pki.global.X509Certificate x509Certificate) throws PkiException {
		if (!(x509Certificate instanceof JCEX509Certificate)) {
			throw new PkiException("unknown cert class");
		}
		JCEX509Certificate jceCert = (JCEX509Certificate)x509Certificate;

		int ku = jceCert.getKeyUsage();
		if ((ku & 3) == 0) {
			throw new PkiException("not sign cert");
		}

		if (!jceCert.isInValidity()) {
			throw new PkiException("not in validity");
		}
		int publicKeyType = x509Certificate.getPublicKeyType();
		net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier signAlgoId = getSignatureAlgo(publicKeyType);
		if (signAlgoId == null) {
			throw new PkiException("getSignatureAlgo fail");
		}
		int  algorithm = getCryptoSignatureAlgo(signAlgoId);
		SignedDataSignInfo sinfo = new SignedDataSignInfo(json,algorithm,publicKeyType);

		return new JCESignedDataDetachedSign(this,jceCert,signAlgoId,sinfo);
	}
	/**
	 * Defaults to true when there is no config, no "verifySignatureOption", or a non-numeric
	 * value. Only a numeric zero turns validity checking off; the string "0" leaves it on.
	 */
	boolean isVerifyValidity() {
		if (json == null) {
			return true;
		}

		final JSON jvo = json.getValue("verifySignatureOption");
		if (jvo == null) {
			return true;
		}

		if (!(jvo instanceof JSONNumber)) {
			return true;
		}
		
		return (((JSONNumber)jvo).getNumber().intValue() != 0);
	}
	@Override
	public ISignedDataDetachedVerify getSignedDataDetachedVerifyObject() {
		// json may still be null here; SignedDataVerifyInfo receives it as is.
		SignedDataVerifyInfo info = new SignedDataVerifyInfo(json);

		return new JCESignedDataDetachedVerify(this,info);
	}

	@Override
	public ISignedDataMultiStepSign getSignedDataMultiStepSignObject(
			net.belrerix.pki.global.X509Certificate x509Certificate) throws UnsupportedException {
		throw new UnsupportedException("unsupport getSignedDataMultiStepSignObject");
	}

	@Override
	public ISignedDataMultiStepVerify getSignedDataMultiStepVerifyObject()
			throws UnsupportedException {
		throw new UnsupportedException("unsupport getSignedDataMultiStepVerifyObject");
	}

	/**
	 * The same key-usage and validity checks as the detached factory, plus a required private key,
	 * because the returned signer works from the certificate and private key pair directly.
	 */
	@Override
	public ISignedDataSign getSignedDataSignObject(
			net.belrerix.pki.global.X509Certificate x509Certificate) throws PkiException {
		if (!(x509Certificate instanceof JCEX509Certificate)) {
			throw new PkiException("unknown cert class");
		}
		JCEX509Certificate jceCert = (JCEX509Certificate)x509Certificate;

		int ku = jceCert.getKeyUsage();
		if ((ku & 3) == 0) {
			throw new PkiException("not sign cert");
		}

		if (!jceCert.isInValidity()) {
			throw new PkiException("not in validity");
		}

		X509CertificateAndPrivateKey certAndPrivateKey = jceCert.getCertAndPrivateKey();
		if (certAndPrivateKey == null) {
			throw new PkiException("no private key");
		}
		int publicKeyType = x509Certificate.getPublicKeyType();
		net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier signAlgoId = getSignatureAlgo(publicKeyType);
		if (signAlgoId == null) {
			throw new PkiException("getSignatureAlgo fail");
		}
		int  algorithm = getCryptoSignatureAlgo(signAlgoId);
		SignedDataSignInfo sinfo = new SignedDataSignInfo(json,algorithm,publicKeyType);

		return new JCESignedDataSign(this,certAndPrivateKey,signAlgoId,sinfo);
	}

	@Override
	public ISignedDataVerify getSignedDataVerifyObject() {
		SignedDataVerifyInfo info = new SignedDataVerifyInfo(json);

		return new JCESignedDataVerify(this,info);
	}

	/**
	 * Returns a certificate only from the keystore loaded by init: type 1 gives the encryption
	 * certificate and type 2 the signing one, and only when deviceid is null. Any other type, a
	 * non-null deviceid or an unloaded certificate gives null; the password is not used.
	 */
	@Override
	public net.belrerix.pki.global.X509Certificate getUserCert(int certtype, String deviceid,
			String password) {
		// 1: encryption certificate
		if (certtype == 1 && deviceid == null) {
			if (encCert != null) {
				return encCert;
			}
		}

		// 2: signing certificate
		if (certtype == 2 && deviceid == null) {
			if (signCert != null) {
				return signCert;
			}
		}

		return null;
	}

	@Override
	public IVerifyTimeStamp getVerifyTimeStampObject() {
		return new JCEVerifyTimeStamp(this);
	}

	/**
	 * Verifies a time-stamp token over data and returns its time.
	 */
	Date verifyTimeStamp(byte[] data, byte[] token) throws PkiException {
		// A fresh verifier checks the whole token against the whole data, and getTime is read only
		// after verifyTimeToken has returned.
		JCEVerifyTimeStamp verify = new JCEVerifyTimeStamp(this);
		verify.verifyTimeToken(token, 0, token.length, data, 0, data.length);
		return verify.getTime();
	}

	@Override
	public void init(String text) throws PkiException {
		JSON jinit = JSON.decode(text);
		if (!(jinit instanceof JSONObject)) {
			throw new PkiException("bad param,not json object");
		}

		json = (JSONObject)jinit;
		initCertFromKeyStore(json);
	}

	@Override
	public boolean isDetachedSignedData(byte[] str, int offset, int len) {
		return maybeSignedData(str,offset,len) == -1;
	}

	@Override
	public boolean isKeyInserted() {
		return false;
	}

	@Override
	public boolean isSignedData(byte[] str, int offset, int len) {
		return maybeSignedData(str,offset,len) != 0;
	}

}
