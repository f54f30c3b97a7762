/*
 * Produces a detached CMS SignedData over content that arrives in chunks, signing with the private
 * key carried by a JCE certificate. The constructor picks one of two paths. If signing-time or
 * signing-certificate attributes are requested, chunks feed a digest, and the final signature
 * covers the encoded signed attributes. Otherwise chunks feed a java.security.Signature directly.
 * Callers use detachedSignUpdate any number of times, then detachedSignFinal, which builds and
 * stores the SignedData. attachSignatureTimeStamp needs that stored result and adds a timestamp
 * token to the first SignerInfo. The static timestamp helpers are also called by the verify class
 * and by JCESignedDataSign.
 */
package net.belrerix.pki.impl.jce;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.AnyType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedDataBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.Signer;
import net.belrerix.pki.encoding.asn1.pki.cms.SignerInfo;
import net.belrerix.pki.global.IGetTimeStamp;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.ISignedDataDetachedSign;

public class JCESignedDataDetachedSign implements ISignedDataDetachedSign {

	/**
	 * Stays null until detachedSignFinal runs; attachSignatureTimeStamp refuses to work while it
	 * is null.
	 */
	private SignedData signedData;

	/**
	 * Time returned by the timestamp service on the last attachSignatureTimeStamp call; null until
	 * then.
	 */
	private Date tsaTime = null;
	private JCEPki pki;
	private PrivateKey privateKey;
	private JCEX509Certificate cert;
	private AlgorithmIdentifier signAlgo;
	private SignedDataSignInfo info;
	/**
	 * Decides which of hasher and signature the constructor fills; the other one stays null, so
	 * update and final must branch on this same flag.
	 */
	private boolean hasSignedAttr;
	private Signature signature;
	private IHash hasher;

	JCESignedDataDetachedSign(JCEPki pki, JCEX509Certificate cert, 
			AlgorithmIdentifier signAlgo, 
			SignedDataSignInfo info) throws PkiException {
		this.pki = pki;
		// Fails before any content is taken if the certificate holds no private key.
		this.privateKey = cert.getJCEPrivateKey();
		if (this.privateKey == null) {
			throw new PkiException("no private key");
		}
		this.cert = cert;
		this.signAlgo = signAlgo;
		this.info = info;
		// Either attribute means the signature has to cover signed attributes that embed the
		// content digest, and those attributes can only be encoded after all content has been
		// hashed.
		if (info.hasSigningCertAttribute
				|| info.useSigningTime) {
			this.hasSignedAttr = true;
			// The digest algorithm comes from the signature algorithm, so the digest and the
			// signature use the same algorithm family.
			String hashAlgo = getHashAlgoFromSignatureAlgo(signAlgo);
			this.hasher = pki.getHashObject(hashAlgo);
			if (hasher == null)
				throw new PkiException("create hash object fail");
		} else {
			this.hasSignedAttr = false;
			// Initialised here so that every detachedSignUpdate call feeds bytes straight into the
			// signature.
			signature = createSignatureObject();
		}
	}

	/**
	 * Timestamps only the signature value of the first SignerInfo. It writes the token as an
	 * unsigned attribute, replacing any earlier one, and returns the time the service reported.
	 * signData is changed in place, so callers must re-encode it afterwards.
	 */
	static Date attachSignatureTimeStamp(JCEPki pki, 
			SignedData signData) throws PkiException {
		SignerInfo signerInfo = signData.getSignerInfos().get(0);
		TimeStampRespInfo tsRespInfo = getTimeStamp(pki, signerInfo.getSignature());
		updateSignatureTimeStampAttribute(signerInfo, tsRespInfo.token);
		return tsRespInfo.time;
	}

	private Signature createSignatureObject() throws PkiException {
		try {
			// A new Signature is looked up by the OID string on every call; an OID that no
			// installed provider recognises becomes "bad sign algo".
			Signature signature = Signature.getInstance(signAlgo.getOid());
			signature.initSign(privateKey);
			return signature;
		} catch (NoSuchAlgorithmException e) {
			throw new PkiException("bad sign algo", e);
		} catch (InvalidKeyException e) {
			throw new PkiException("bad private key", e);
		}
	}

	/**
	 * Passes null as the Signer's second argument because the signature value is computed in
	 * sign() itself. sign() calls this twice with the same signingTime and certPath, so both
	 * Signer objects carry identical signed attributes.
	 */
	private Signer createSigner(X509Certificate signCert,
			Date signingTime, X509Certificate[] certPath) throws PkiException {
		Signer signer = new Signer(signCert, null);
		signer.setSignatureAlgorithm(signAlgo);
		// 2: subject key identifier, 1: issuer and serial number
		if(this.info.useSubjectKeyId)
			signer.setSignerIdType(2); 
		else
			signer.setSignerIdType(1); 
		if (info.useSigningTime) {
			JCESignedDataSign.addSigningTimeAttribute(signer, signingTime);
		}
		if (info.hasSigningCertAttribute) {
			JCESignedDataSign.addSigningCertHashAttribute(signer, info.signingCertHashAlgo,certPath);
		}
		return signer;
	}

	/**
	 * Maps a signature-algorithm OID to a digest OID through a fixed chain of comparisons. Some
	 * branches accept two signature OIDs that share one digest. Any OID not listed gives null.
	 */
	private String getHashAlgoFromSignatureAlgo(AlgorithmIdentifier algo) {
		String oid = algo.getOid();
		if (oid.equals("1.2.840.113549.1.1.5") || oid.equals("1.2.840.10045.4.1")) {
			return "1.3.14.3.2.26";
		} else if (oid.equals("1.2.840.113549.1.1.14") || oid.equals("1.2.840.10045.4.3.1")) {
			return "2.16.840.1.101.3.4.2.4";
		} else if (oid.equals("1.2.840.113549.1.1.11") || oid.equals("1.2.840.10045.4.3.2")) {
			return "2.16.840.1.101.3.4.2.1";
		} else if (oid.equals("1.2.840.113549.1.1.12") || oid.equals("1.2.840.10045.4.3.3")) {
			return "2.16.840.1.101.3.4.2.2";
		} else if (oid.equals("1.2.840.113549.1.1.13") || oid.equals("1.2.840.10045.4.3.4")) {
			return "2.16.840.1.101.3.4.2.3";
		} else if (oid.equals("1.2.840.113549.1.1.15")) {
			return "2.16.840.1.101.3.4.2.5";
		} else if (oid.equals("1.2.840.113549.1.1.16")) {
			return "2.16.840.1.101.3.4.2.6";
		} else if (oid.equals("2.16.840.1.101.3.4.3.15")
				|| oid.equals("2.16.840.1.101.3.4.3.11")) {
			return "2.16.840.1.101.3.4.2.9";
		} else if (oid.equals("2.16.840.1.101.3.4.3.16")
				|| oid.equals("2.16.840.1.101.3.4.3.12")) {
			return "2.16.840.1.101.3.4.2.10";
		} else if (oid.equals("1.2.156.10197.1.501")) {
			return "1.2.156.10197.1.401";
		} else {
			return null;
		}
	}

	/**
	 * The token is requested over the whole signature array. The timestamp object is freed in
	 * finally even when getToken or getTime throws. If getGetTimeStampObject itself throws, o
	 * stays null, the instanceof test fails and nothing is freed.
	 */
	private static TimeStampRespInfo getTimeStamp(JCEPki pki, 
			byte[] signature) throws PkiException {
		TimeStampRespInfo ret = new TimeStampRespInfo();
		IGetTimeStamp o = null;
		try {
			o = pki.getGetTimeStampObject();
			ret.token = o.getToken(signature, 0, signature.length);
			ret.time = o.getTime();
		} finally {
			if (o instanceof Freeable) {
				((Freeable) o).free();
			}
		}
		return ret;
	}

	@Override
	public byte[] attachSignatureTimeStamp() throws PkiException {
		if (signedData == null) {
			throw new PkiException("must sign first");
		}
		// Kept so that getSignatureTimeStampTime can report it.
		tsaTime = JCESignedDataDetachedSign.attachSignatureTimeStamp(pki, signedData);
		// Re-encoded with the same ContentInfo choice used at signing, so the output form does not
		// change.
		return signedData.encode(info.isContentInfo);
	}

	@Override
	public byte[] detachedSignFinal() throws PkiException {
		// On the attribute path the digest is finalised here. On the direct path null is passed
		// and sign() finishes the Signature that the updates have been feeding.
		signedData = sign(this.hasSignedAttr ? hasher.doFinal() : null);
		return signedData.encode(info.isContentInfo);
	}

	@Override
	public void detachedSignUpdate(byte[] buf, int off, int len)
			throws PkiException {
		if (this.hasSignedAttr) {
			hasher.update(buf, off, len);
		} else {
			try {
				signature.update(buf, off, len);
			} catch (SignatureException e) {
				throw new PkiException("sign update fail", e);
			}
		}
	}

	@Override
	public Date getSignatureTimeStampTime() {
		return tsaTime;
	}

	/**
	 * The token bytes are parsed as a generic ASN.1 value, so they are embedded as a structure
	 * rather than as raw bytes; malformed bytes raise ASN1Exception.
	 */
	private static Attribute newSignatureTimeStampAttribute(
			byte[] timeStampValue) throws ASN1Exception {
		ASN1Object token = ASN1Object.decode(timeStampValue, AnyType.getInstance());
		return new Attribute(
				"1.2.840.113549.1.9.16.2.14", token);
	}

	/**
	 * Copies every attribute whose type differs from the timestamp type, then appends the new one.
	 * Example: [A, oldTS, B] becomes [A, B, newTS], so repeated timestamping leaves exactly one
	 * timestamp attribute. A null input gives a set holding only the new attribute.
	 */
	private static Attributes newUnsignedAttributes(Attributes attrs,
			Attribute timeStampAttr) {
		Attributes attrs2 = new Attributes();
		if (attrs != null) {
			for (int i = 0, size = attrs.size(); i < size; i++) {
				Attribute temp = attrs.get(i);
				if (!temp.getType().equals("1.2.840.113549.1.9.16.2.14")) {// replace
					attrs2.add(temp);
				}
			}
		}
		attrs2.add(timeStampAttr);
		return attrs2;
	}

	private SignedData sign(byte[] digest) throws PkiException {
		SignedDataBuilder builder = new SignedDataBuilder();
		// Re-parses the certificate's DER into the ASN.1 certificate type that Signer and
		// SignedDataBuilder accept.
		X509Certificate signCert = new X509Certificate(cert.derEncode());
		// One time value is taken for both Signer objects, so their signing-time attributes are
		// equal.
		Date signingTime = new Date();
		X509Certificate[] certPath = null;
		// The path is built only when the signing-certificate attribute needs it; options 3 and 4
		// build it on demand otherwise.
		if (info.hasSigningCertAttribute) {
			certPath = JCESignedDataSign.builderCertPath(pki, signCert);
		}
		
		Signer signer = createSigner(signCert, signingTime, certPath);
		builder.setDetached(true);
		
		// choose which certificates are put into the SignedData
		if (info.includeCertOption == 1) {
			builder.setIncludeSignCert(false);
		} else if (info.includeCertOption == 4) {
			X509Certificate[] tempCertPath;
			if (certPath != null) {
				tempCertPath = certPath;
			} else {
				tempCertPath = JCESignedDataSign.builderCertPath(pki, signCert);
			}
			builder.setIncludeSignCert(false);
			for (int i = 0; i < tempCertPath.length; i++) {
				builder.addX509PublicKeyCertificate(tempCertPath[i]);
			}
		} else if (info.includeCertOption == 3) {
			X509Certificate[] tempCertPath;
			if (certPath != null) {
				tempCertPath = certPath;
			} else {
				tempCertPath = JCESignedDataSign.builderCertPath(pki, signCert);
			}
			if (tempCertPath.length != 1) {
				builder.setIncludeSignCert(false);
				for (int i = 0; i < tempCertPath.length - 1; i++) {
					builder.addX509PublicKeyCertificate(tempCertPath[i]);
				}
			} else {
				builder.setIncludeSignCert(true);
			}
		} else {
			// Any option value not handled above adds the signing certificate as an explicit
			// certificate entry.
			builder.setIncludeSignCert(false);
			builder.addX509PublicKeyCertificate(signCert);
		}
		
		
		// The content type is encoded into the signed attributes, so it must be settled, including
		// the isQ7 switch, before those attributes are encoded below.
		String type = "1.2.840.113549.1.7.1";
		if (info.isQ7) {
			type = "1.2.156.10197.6.1.4.2.1";
			builder.setSM2Q7(true);
		}
		
		byte[] signatureValue;
		if (hasSignedAttr) {//自己计算签名值
			// This encoding of the signed attributes, including the content type and digest, is
			// the byte string the signature covers.
			byte[] attrs = signer.getSignedAttributesEncode(type, digest);
			// A new Signature is needed here because the constructor created none on the attribute
			// path.
			Signature s = createSignatureObject();
			try {
				s.update(attrs);
				signatureValue = s.sign();
			} catch (Exception e) {
				throw new PkiException("sign fail", e);
			}
		} else {//update过程已直接计算签名值
			try {
				signatureValue = signature.sign();
			} catch (SignatureException e) {
				throw new PkiException("sign fail", e);
			}
		}
		
		// A second Signer is built rather than reusing the first; identical inputs keep its
		// attributes equal to the ones just signed.
		builder.addSigner(createSigner(signCert,signingTime,certPath));
		if (hasSignedAttr) {
			// Only on the attribute path does the builder also receive the content digest
			// alongside the signature value.
			return builder.setSignatureValue(digest, signatureValue);
		} else {
			return builder.setSignatureValue(signatureValue);
		}
	}

	/**
	 * Builds the timestamp attribute from the token and swaps it into the SignerInfo's unsigned
	 * attributes, replacing any earlier timestamp.
	 */
	private static void updateSignatureTimeStampAttribute(SignerInfo signerInfo,
			byte[] timeStamp) throws ASN1Exception {
		Attribute unsignAttr = newSignatureTimeStampAttribute(timeStamp);
		Attributes temp = newUnsignedAttributes(signerInfo.getUnsignedAttrs(), unsignAttr);
		signerInfo.updateUnsignedAttrs(temp);
	}
}
