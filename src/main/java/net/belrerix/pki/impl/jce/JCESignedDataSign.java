/*
 * Signs a whole buffer in one call: a SignedDataBuilder is configured with a Signer built from a
 * certificate-and-key pair, and the builder hashes and signs. The static helpers build the signed
 * attributes (signing time, signing certificate in two versions) and a certificate path;
 * JCESignedDataDetachedSign reuses them. sign keeps its result so that attachSignatureTimeStamp
 * can add a timestamp afterwards.
 */
package net.belrerix.pki.impl.jce;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.Time;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.asn1.pki.cms.ESSCertID;
import net.belrerix.pki.encoding.asn1.pki.cms.ESSCertIDv2;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedDataBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.Signer;
import net.belrerix.pki.encoding.asn1.pki.cms.SigningCertificate;
import net.belrerix.pki.encoding.asn1.pki.cms.SigningCertificateV2;
import net.belrerix.pki.global.ISignedDataSign;

public class JCESignedDataSign implements ISignedDataSign {
	
	private Date tsaTime = null;
	/**
	 * Only one specific digest OID selects the first-version attribute; any other algorithm
	 * produces the second version, which carries the algorithm identifier.
	 */
	static void addSigningCertHashAttribute(Signer signer, 
			AlgorithmIdentifier algo, X509Certificate[] certPath) 
			throws PkiException {
		if (algo.getOid().equals("1.3.14.3.2.26")) {
			signer.addSignedAttribute(
				JCESignedDataSign.newSigningCertificateAttribute(certPath));
		} else {
			signer.addSignedAttribute(
					JCESignedDataSign.newSigningCertificateAttributeV2(algo, certPath));
		}
	}
	
	static void addSigningTimeAttribute(Signer signer, 
			Date signingTime) throws ASN1Exception {
		signer.addSignedAttribute(
				JCESignedDataSign.newSigningTimeAttribute(signingTime));
	}
	
	/**
	 * Converts the built path back to ASN.1 certificates. If buildCertPath returns null or throws
	 * PkiException, it falls back to a one-element array holding signCert, so callers never get
	 * null.
	 */
	static X509Certificate[] builderCertPath(JCEPki pki, 
			X509Certificate signCert) {
		try {
			JCEX509Certificate jceSignCert = 
				new JCEX509Certificate(pki, signCert.derEncode());
			net.belrerix.pki.global.X509Certificate[] temp = 
					jceSignCert.buildCertPath();
			if (temp == null) {
				return new X509Certificate[] {signCert};
			}
			X509Certificate[] certPath = new X509Certificate[temp.length];
			for (int i = 0; i < certPath.length; i++) {
				certPath[i] = new X509Certificate(temp[i].derEncode());
			}
			return certPath;
		} catch (PkiException e) {
			return new X509Certificate[] {signCert};
		}
	}
	
	/**
	 * The signing time is taken when the builder is created. Unlike the detached path, the default
	 * certificate option sets includeSignCert(true) instead of adding the certificate explicitly.
	 * The builder gets its own hasher because it digests the content itself.
	 */
	private static SignedDataBuilder createSignedDataBuilder(JCEPki pki,
			X509CertificateAndPrivateKey certAndKey,
			AlgorithmIdentifier signAlgo,
			SignedDataSignInfo info) throws PkiException {
		SignedDataBuilder builder = new SignedDataBuilder();
		X509Certificate signCert = certAndKey.getCert();
		Signer signer = new Signer(signCert, certAndKey.getSigner());
		signer.setSignatureAlgorithm(signAlgo);
		// 2: subject key identifier, 1: issuer and serial number
		if(info.useSubjectKeyId)
			signer.setSignerIdType(2); 
		else
			signer.setSignerIdType(1); 
		if (info.useSigningTime) {
			JCESignedDataSign.addSigningTimeAttribute(signer, new Date());
		}
		X509Certificate[] certPath = null;
		if (info.hasSigningCertAttribute) {
			certPath = JCESignedDataSign.builderCertPath(pki, signCert);
			JCESignedDataSign.addSigningCertHashAttribute(signer, info.signingCertHashAlgo,certPath);
		}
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
				// Adds every path entry except the last; for example, length 3 adds indexes 0 and
				// 1.
				for (int i = 0; i < tempCertPath.length - 1; i++) {
					builder.addX509PublicKeyCertificate(tempCertPath[i]);
				}
			} else {
				builder.setIncludeSignCert(true);
			}
		} else {
			// include only the signing certificate
			builder.setIncludeSignCert(true);
		}
		builder.setHasher(new JCEHasher());
		builder.addSigner(signer);
		
		if (info.isQ7) {
			builder.setSM2Q7(true);
		}
		return builder;
	}
	
	/**
	 * Creates one certificate ID per path entry, in path order, sharing one hasher.
	 */
	private static Attribute newSigningCertificateAttribute(X509Certificate[] certPath) throws PkiException{
		JCEHasher hasher = new JCEHasher();
		ArrayList<ESSCertID> essCertIDs = new ArrayList<ESSCertID>();
		for (int i = 0; i < certPath.length; i++) {
			essCertIDs.add(new ESSCertID(certPath[i], hasher, true));
		}
		SigningCertificate signingCertV1 = new SigningCertificate(essCertIDs, null);
		return new Attribute("1.2.840.113549.1.9.16.2.12",
				signingCertV1.getASN1Object());
	}
	
	/**
	 * Same as the first version, but every certificate ID also records hashAlgo.
	 */
	private static Attribute newSigningCertificateAttributeV2(
			AlgorithmIdentifier hashAlgo, X509Certificate[] certPath) throws PkiException{
		JCEHasher hasher = new JCEHasher();
		ArrayList<ESSCertIDv2> essCertIDv2s = new ArrayList<ESSCertIDv2>();
		for (int i = 0; i < certPath.length; i++) {
			essCertIDv2s.add(new ESSCertIDv2(hashAlgo, certPath[i], hasher, true));
		}
		SigningCertificateV2 signingCertV2 = 
				new SigningCertificateV2(essCertIDv2s, null);
		return new Attribute("1.2.840.113549.1.9.16.2.47",
				signingCertV2.getASN1Object());
	}

	/**
	 * Wraps the Date in the ASN.1 Time type used as the attribute value.
	 */
	private static Attribute newSigningTimeAttribute(
			Date signingTime) throws ASN1Exception {
		Time time = new Time(signingTime);
		return new Attribute(
				"1.2.840.113549.1.9.5", time.getASN1Object());
	}
	
	private JCEPki pki;
	private X509CertificateAndPrivateKey certAndPrivateKey;
	private AlgorithmIdentifier signAlgo;
	
	private SignedData signedData;
	private SignedDataSignInfo info;
	
	JCESignedDataSign(JCEPki pki,
			X509CertificateAndPrivateKey certAndPrivateKey,
			AlgorithmIdentifier signAlgo,
			SignedDataSignInfo info) {
		this.pki = pki;
		this.certAndPrivateKey = certAndPrivateKey;
		this.signAlgo = signAlgo;
		this.info = info;
	}
	
	@Override
	public byte[] attachSignatureTimeStamp() throws PkiException {
		if (signedData == null) {
			throw new PkiException("must sign first");
		}
		tsaTime = JCESignedDataDetachedSign.attachSignatureTimeStamp(pki, signedData);
		return signedData.encode(info.isContentInfo);
	}

	@Override
	public Date getSignatureTimeStampTime() {
		return tsaTime;
	}

	/**
	 * A new builder is made on every call, so each call gets a fresh signing time. The latest
	 * result replaces the one that attachSignatureTimeStamp acts on.
	 */
	@Override
	public byte[] sign(byte[] buf, int off, int len) throws PkiException {
		SignedDataBuilder builder = JCESignedDataSign.createSignedDataBuilder(
				pki, certAndPrivateKey, signAlgo,info);
		builder.setContent(buf, off, len);
		this.signedData = builder.sign();
		return this.signedData.encode(info.isContentInfo);
	}
}
