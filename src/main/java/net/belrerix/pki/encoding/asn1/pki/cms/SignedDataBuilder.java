/*
 * Assembles a CMS/PKCS#7 SignedData structure from content, signers, certificates, CRLs and OCSP
 * responses collected through setters and add methods. sign() validates the inputs, has every
 * signer produce a SignerInfo over the same to-be-signed bytes, and then derives the version, the
 * deduplicated digest algorithms and the certificate and revocation sets from the collected state.
 * The setSignatureValue overloads skip local signing and wrap a signature value computed elsewhere
 * for exactly one signer. Both paths change the builder's own fields, so a builder keeps the
 * effects of earlier builds.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;

public class SignedDataBuilder {

	private byte[] tbs;
	/**
	 * Set by setContentObject; when present it takes precedence over tbs, both in the encapsulated
	 * content and in the bytes handed to signers.
	 */
	private ASN1Object content; // PKCS#7 use
	private ArrayList<Signer> signers=new ArrayList<Signer>();
	private Hashable hasher;
	private boolean isDetached=false, includeSignCert=true;
	private ArrayList<X509Certificate> certs=new ArrayList<X509Certificate>();
	private ArrayList<X509CRL> crls=new ArrayList<X509CRL>();
	private ArrayList<OCSPResponse> ocsps=new ArrayList<OCSPResponse>();
	/**
	 * Default content type; getEncapsulatedContentInfo replaces it when Q7 mode is on, and
	 * getVersion compares against it.
	 */
	private String contentType="1.2.840.113549.1.7.1";
	private boolean usePKCS7=false, isQ7=false;

	/**
	 * With no signers the result is a certs-only or CRL-only structure, so at least one cert or
	 * CRL is needed; with signers, content is needed as either raw bytes or an object.
	 */
	private void checkCompleteness () throws PkiException {
		if (signers.size()==0) { // 无签名人：是证书链或者CRL链
			if ((certs.size()==0)&&(crls.size()==0)) {
				throw new PkiException("no certs and crls");
			}
		} else { // 有签名人
			if ((tbs==null)&&(content==null)) {
				throw new PkiException("no content");
			}
			for (int i=0; i<signers.size(); i++) {
				// One signer reporting a signed attribute for the content type is enough to demand
				// a hasher, hence the break after the first match.
				if (signers.get(i).hasSignedAttribute(contentType)) {
					if (hasher==null) {
						throw new PkiException("no hasher");
					}
					break;
				}
			}
		}
	}

	/**
	 * Deduplicates by OID alone and keeps the first identifier seen, so two signers using the same
	 * digest OID yield a single entry whatever their parameters.
	 */
	private AlgorithmIdentifiers getDigestAlgorithmIdentifiers (SignerInfos signerInfos) throws PkiException {
		AlgorithmIdentifiers ids=new AlgorithmIdentifiers();
		for (int i=0; i<signerInfos.size(); i++) {
			AlgorithmIdentifier id=signerInfos.get(i).getDigestAlgorithm();
			if (!hasDigestAlgorithmIdentifier(ids, id)) {
				ids.add(id);
			}
		}
		return ids;
	}
	
	private EncapsulatedContentInfo getEncapsulatedContentInfo () throws ASN1Exception {
		// This assignment persists in the field, so signers called afterwards in sign() receive
		// the replaced type, and a later build starts from it too.
		if (isQ7&&contentType.equals("1.2.840.113549.1.7.1")) {
			contentType="1.2.156.10197.6.1.4.2.1";
		}
		// Detached output carries only the type; sign() still takes the signed bytes from getTbs.
		if (isDetached) {
			return new EncapsulatedContentInfo(contentType);
		} else {
			if (content!=null) {
				// In PKCS#7 mode the object itself is embedded; otherwise its full encoding is
				// embedded as bytes.
				if (usePKCS7) {
					return new EncapsulatedContentInfo(contentType, content);
				} else {
					return new EncapsulatedContentInfo(contentType, content.encode());
				}
			} else {
				return new EncapsulatedContentInfo(contentType, tbs);
			}
		}
	}
	
	private byte[] getTbs () throws ASN1Exception {
		if (content!=null) {
			if (usePKCS7) {
				// PKCS#7 mode signs the output of the object type's encodeContent rather than the
				// full encoding used in the other branch.
				return content.getASN1Type().encodeContent(content);
			} else {
				return content.encode();
			}
		} else {
			return tbs;
		}
	}

	/**
	 * Checks run in priority order: Q7 gives 1, any OCSP response gives 5, any signer of version 3
	 * gives 3, PKCS#7 mode gives 1, then 1 for the default content type and 3 for any other. For
	 * example, no Q7, no OCSP, all signers at version 1, non-PKCS#7 mode and a custom type give 3.
	 */
	private int getVersion () {
		if (isQ7) {
			return 1;
		}
		if (ocsps.size()>0) {
			return 5;
		}
		for (int i=0; i<signers.size(); i++) {
			if (signers.get(i).getVersion()==3) {
				return 3;
			}
		}
		if (usePKCS7) {
			return 1;
		}
		if (contentType.equals("1.2.840.113549.1.7.1")) {
			return 1;
		} else {
			return 3;
		}
	}

	private boolean hasDigestAlgorithmIdentifier (AlgorithmIdentifiers ids, AlgorithmIdentifier id) {
		for (int i=0; i<ids.size(); i++) {
			if (ids.get(i).getOid().equals(id.getOid())) {
				return true;
			}
		}
		return false;
	}

	private boolean hasX509PublicKeyCert (X509Certificate c2) {
		for (int i=0; i<certs.size(); i++) {
			X509Certificate c1=certs.get(i);
			if (c1.equals(c2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for an empty list, so with no certificates Q7 mode is kept.
	 */
	private boolean isAllSm2Cert () {
		for (int i=0; i<certs.size(); i++) {
			X509Certificate cert=certs.get(i);
			if (!cert.isSM2()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns null rather than an empty set when nothing was added; toCrls does the same.
	 */
	private CertificateSet toCerts () throws ASN1Exception {
		int num=certs.size();
		if (num==0) {
			return null;
		}
		CertificateSet s=new CertificateSet();
		for (int i=0; i<num; i++) {
			s.add(new CertificateChoices(certs.get(i)));
		}
		return s;
	}

	private RevocationInfoChoices toCrls () throws ASN1Exception {
		int crlNum=crls.size();
		int ocspNum=ocsps.size();
		if ((crlNum==0)&&(ocspNum==0)) {
			return null;
		}
		RevocationInfoChoices s=new RevocationInfoChoices();
		for (int i=0; i<crlNum; i++) {
			s.add(new RevocationInfoChoice(crls.get(i)));
		}
		for (int i=0; i<ocspNum; i++) {
			// OCSP responses go after the CRLs, each wrapped as an other-format revocation entry.
			s.add(new RevocationInfoChoice(OtherRevocationInfoFormat.NewOCSPResponse(ocsps.get(i))));
		}
		return s;
	}

	public void addCRL (X509CRL crl) {
		crls.add(crl);
	}

	public void addOCSP (OCSPResponse ocsp) {
		ocsps.add(ocsp);
	}

	public void addSigner (Signer signer) {
		signers.add(signer);
	}

	public void addX509PublicKeyCertificate (X509Certificate cert) {
		certs.add(cert);
	}

	/**
	 * Stores the caller's array itself, so changing that array before sign() changes what is
	 * signed.
	 */
	public void setContent (byte[] content) {
		this.tbs=content;
	}

	/**
	 * Copies len bytes starting at pos, e.g. pos 2 and len 3 copy content[2] through content[4];
	 * an out-of-range pos or len makes arraycopy throw.
	 */
	public void setContent (byte[] content, int pos, int len) {
		this.tbs=new byte[len];
		System.arraycopy(content, pos, this.tbs, 0, len);
	}
	
	public void setContentObject (ASN1Object content) {
		this.content=content;
	}
	
	public void setContentType (String contentType) {
		// The identifier is built and discarded, so any exception from its constructor rejects the
		// string before it is stored.
		new ObjectIdentifier(contentType);
		this.contentType=contentType;
	}

	public void setDetached (boolean isDetached) {
		this.isDetached=isDetached;
	}

	public void setHasher (Hashable hasher) {
		this.hasher=hasher;
	}

	public void setIncludeSignCert (boolean includeSignCert) {
		this.includeSignCert=includeSignCert;
	}
	
	/**
	 * 设置是否Q7签名值
	 * @param isQ7
	 */
	public void setSM2Q7(boolean isQ7) {
		this.isQ7=isQ7;
	}

	/**
	 * 根据外部签名值生成SignedData
	 * @param signValue
	 * @return SignedData
	 */
	public SignedData setSignatureValue (byte[] signValue) throws PkiException {
		EncapsulatedContentInfo encapsulatedContentInfo=getEncapsulatedContentInfo();
		SignerInfos signerInfos=new SignerInfos();
		int version=getVersion();
		int signerNum=signers.size();
		// Exactly one signer is accepted; that Signer turns the external value into the only
		// SignerInfo.
		if(signerNum!=1) {
			throw new PkiException("signer count must be one");
		}
		signerInfos.add(signers.get(0).setSignatureValue(isQ7,signValue));
		AlgorithmIdentifiers digestAlgorithmIdentifiers=getDigestAlgorithmIdentifiers(signerInfos);
		// Signer certificates are appended to the builder's own list, skipping any already equal
		// to one present, so repeated builds do not duplicate them.
		if (includeSignCert) {
			for (int i=0; i<signerNum; i++) {
				X509Certificate cert=signers.get(i).getCert();
				if (!hasX509PublicKeyCert(cert)) {
					addX509PublicKeyCertificate(cert);
				}
			}
		}
		CertificateSet certificates=toCerts();
		RevocationInfoChoices crls=toCrls();
		
		return new SignedData(version, digestAlgorithmIdentifiers, encapsulatedContentInfo,
				certificates, crls, signerInfos);
	}
	/**
	 * 根据外部签名值生成SignedData
	 * @param signValue1
	 * @param signValue2
	 * @return SignedData
	 */
	public SignedData setSignatureValue (byte[] signValue1,byte[] signValue2) throws PkiException {
		EncapsulatedContentInfo encapsulatedContentInfo=getEncapsulatedContentInfo();
		SignerInfos signerInfos=new SignerInfos();
		int version=getVersion();
		int signerNum=signers.size();
		if(signerNum!=1) {
			throw new PkiException("signer count must be one");
		}
		// This overload also passes the content type along with both values to the signer.
		signerInfos.add(signers.get(0).setSignatureValue(isQ7,contentType,signValue1,signValue2));
		AlgorithmIdentifiers digestAlgorithmIdentifiers=getDigestAlgorithmIdentifiers(signerInfos);
		if (includeSignCert) {
			for (int i=0; i<signerNum; i++) {
				X509Certificate cert=signers.get(i).getCert();
				if (!hasX509PublicKeyCert(cert)) {
					addX509PublicKeyCertificate(cert);
				}
			}
		}
		CertificateSet certificates=toCerts();
		RevocationInfoChoices crls=toCrls();
		
		return new SignedData(version, digestAlgorithmIdentifiers, encapsulatedContentInfo,
				certificates, crls, signerInfos);
	}

	public void setUsePKCS7 (boolean usePKCS7) {
		this.usePKCS7=usePKCS7;
	}

	public SignedData sign () throws PkiException {
		checkCompleteness();
		// Q7 mode survives only when isSM2 holds for every collected certificate, and the narrowed
		// flag is written back to the field.
		isQ7=isQ7&&isAllSm2Cert();
			
		EncapsulatedContentInfo encapsulatedContentInfo=getEncapsulatedContentInfo();
		SignerInfos signerInfos=new SignerInfos();
		int version=getVersion();
		int signerNum=signers.size();
		if (signerNum>0) {
			// All signers sign the same byte array, which is computed once.
			byte[] tbs=getTbs();
			for (int i=0; i<signerNum; i++) {
				signerInfos.add(signers.get(i).sign(contentType, tbs, hasher, isQ7));
			}
		}
		AlgorithmIdentifiers digestAlgorithmIdentifiers=getDigestAlgorithmIdentifiers(signerInfos);
		if (includeSignCert) {
			for (int i=0; i<signerNum; i++) {
				X509Certificate cert=signers.get(i).getCert();
				if (!hasX509PublicKeyCert(cert)) {
					addX509PublicKeyCertificate(cert);
				}
			}
		}
		CertificateSet certificates=toCerts();
		RevocationInfoChoices crls=toCrls();
		
		return new SignedData(version, digestAlgorithmIdentifiers, encapsulatedContentInfo,
				certificates, crls, signerInfos, isQ7);
		
	}

}
