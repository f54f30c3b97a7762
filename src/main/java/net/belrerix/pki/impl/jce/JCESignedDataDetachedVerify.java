/*
 * Verifies a detached SignedData against content supplied in chunks. detachedVerifyInit parses the
 * input and checks that it is detached, holds at least one SignerInfo and meets the optional
 * ContentInfo constraint. The first detachedVerifyUpdate finds each signer's certificate and
 * creates one VerifyHandle per SignerInfo; every update then feeds all handles.
 * detachedVerifyFinal checks each signature and matches each SignerInfo against the verify
 * settings. It then verifies the first SignerInfo's timestamp and checks certificate validity.
 * Certificates passed to addCert are extra candidates when searching for signer certificates.
 */
package net.belrerix.pki.impl.jce;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.CertificateSet;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignerInfo;
import net.belrerix.pki.global.ISignedDataDetachedVerify;

public class JCESignedDataDetachedVerify implements ISignedDataDetachedVerify {
	
	
	
	/**
	 * True from detachedVerifyInit until the first update has built certificates and handles;
	 * calling init again resets it, so a new input gets fresh handles.
	 */
	private boolean first;
	private SignedData signedData;
	private JCEX509Certificate[] signerCerts;
	private VerifyHandle[] verifyHandles;
	private ArrayList<SignerInfo> signerInfos;
	/**
	 * Certificates from addCert, searched together with those embedded in the SignedData by
	 * getSignCerts.
	 */
	private ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
	private Date tsaTime = null;

	private SignedDataVerifyInfo info;
	private JCEPki pki;
	
	JCESignedDataDetachedVerify(JCEPki pki, SignedDataVerifyInfo info) {
		this.info = info;
		this.pki = pki;
	}
	
	@Override
	public void addCert(net.belrerix.pki.global.X509Certificate cert) throws PkiException {
		certs.add(new X509Certificate(cert.derEncode()));
	}
	
	/**
	 * certs holds one certificate per SignerInfo. The first one is checked at the given time, or
	 * at the current time when time is null. All others are always checked at the current time.
	 * Example: with timestamp time T, the first signer's certificate is tested at T and the rest
	 * now. init guarantees at least one SignerInfo, so index 0 exists.
	 */
	private void checkValidity(Date time, JCEX509Certificate[] certs) 
			throws PkiException {
		Date currentTime = new Date();
		if (time == null) {
			time = currentTime;
		}
		if (!certs[0].isInValidity(time)) {
			throw new PkiException("sign cert not in validity");
		}
		for (int i = 1; i < certs.length; i++) {
			if (!certs[i].isInValidity(currentTime)) {
				throw new PkiException("sign cert not in validity");
			}
		}
	}

	@Override
	public byte[] attachSignatureTimeStamp() throws PkiException {
		if (signedData == null) {
			throw new PkiException("must verify first");
		}
		// The timestamp is added to the parsed input, and the encoding keeps the input's own
		// ContentInfo form.
		tsaTime = JCESignedDataDetachedSign.attachSignatureTimeStamp(pki, signedData);
		return signedData.encode(signedData.isContentInfo());
	}

	@Override
	public void detachedVerifyFinal() throws PkiException {
		if(this.signedData == null) {
			throw new PkiException("not call detachedVerifyInit first");
		}
		// The handles exist only after at least one update, so even empty content needs one
		// detachedVerifyUpdate call before final.
		if(this.verifyHandles == null) {
			throw new PkiException("not call detachedVerifyUpdate first");
		}
		String contentType = signedData.getEncapContentInfo().getContentType();
		// Handles, signerInfos and signerCerts are all built from the same list, so index i refers
		// to the same signer in each.
		for (int i = 0; i < this.verifyHandles.length; i++) {
			verifyHandles[i].verify(this.signerInfos.get(i), signerCerts[i], contentType);
		}
		for (int i = 0; i < this.signerInfos.size(); i++) {
			JCESignedDataVerify.matchSignerInfo(this.signerInfos.get(i), this.info);
		}
		SignerInfo signerInfo = signedData.getSignerInfos().get(0);
		// Null when there is no usable timestamp; checkValidity then checks all certificates at
		// the current time.
		tsaTime = JCESignedDataDetachedVerify.verifySignatureTimeStamp(pki, signerInfo);
		checkValidity(tsaTime, signerCerts);
	}

	@Override
	public void detachedVerifyInit(byte[] signature, int off, int len) throws PkiException {
		this.first = true;
		this.signedData = new SignedData(signature, off, len);
		if(!signedData.isDetached()) {
			throw new PkiException("signeddata is not detached");
		}
		if(signedData.getSignerInfoCount() == 0) {
			throw new PkiException("no signerinfo");
		}
		// A null constraint accepts both forms; otherwise the parsed form must equal the requested
		// one.
		if (this.info.isContentInfo != null) {
			if (signedData.isContentInfo()) {
				if (!this.info.isContentInfo) {
					throw new PkiException("signeddata break contentinfo constraint");
				}
			} else {
				if (this.info.isContentInfo) {
					throw new PkiException("signeddata break contentinfo constraint");
				}
			}
		}
		this.signerInfos = this.signedData.getSignerInfos();
	}

	@Override
	public void detachedVerifyUpdate(byte[] buf, int off, int len) 
			throws PkiException {
		if (this.signedData == null) {
			throw new PkiException("not call detachedVerifyInit first");
		}
		if (this.first) {
			this.signerCerts = getSignCerts();
			this.verifyHandles = getVerifyHandles();
			this.first = false;
		}
		for (int i = 0; i < this.verifyHandles.length; i++) {
			this.verifyHandles[i].update(buf, off, len);
		}
	}
	
	/**
	 * Finds each SignerInfo's certificate using the embedded certificate set and the addCert list,
	 * and throws with the index of the first one not found. Each result is rebuilt as a
	 * JCEX509Certificate bound to pki.
	 */
	private JCEX509Certificate[] getSignCerts() throws PkiException {
		int size = this.signerInfos.size();
		JCEX509Certificate[] signerCerts = new JCEX509Certificate[size];
		JCEHasher hasher = new JCEHasher();
		CertificateSet certs = this.signedData.getCertificates();
		for (int i = 0; i < size; i++) {
			X509Certificate cert = 
					signerInfos.get(i).getSignCert(hasher, certs, this.certs.iterator());
			if (cert == null) {
				throw new PkiException("sign cert #" + i + " not found");
			}
			signerCerts[i] = new JCEX509Certificate(this.pki, cert.derEncode());
		}
		return signerCerts;
	}
	
	private VerifyHandle[] getVerifyHandles() throws PkiException {
		int size = this.signerInfos.size();
		VerifyHandle[] verifyHandles = new VerifyHandle[size];
		for (int i = 0; i < size; i++) {
			verifyHandles[i] = new VerifyHandle(pki, signerInfos.get(i), signerCerts[i]);
		}
		return verifyHandles;
	}

	/**
	 * Returns the first signer's certificate, or null before the first update has resolved
	 * certificates.
	 */
	@Override
	public net.belrerix.pki.global.X509Certificate getSignCert() {
		if (this.signerCerts == null) {
			return null;
		}
		if (this.signerCerts.length < 1) {
			return null;
		}
		return this.signerCerts[0];
	}

	@Override
	public Date getSignatureTimeStampTime() {
		return this.tsaTime;
	}
	
	/**
	 * Returns null when there are no unsigned attributes, no timestamp attribute, or the attribute
	 * does not hold exactly one value. Otherwise the value is re-encoded and checked by pki
	 * against this SignerInfo's signature value, and the Date returned by pki is the result.
	 */
	static Date verifySignatureTimeStamp(JCEPki pki, 
			SignerInfo signerInfo) throws PkiException {
		Attributes attrs = signerInfo.getUnsignedAttrs();
		if (attrs == null) {
			return null;
		}
		Attribute attr = attrs.get("1.2.840.113549.1.9.16.2.14");
		if (attr == null) {
			return null;
		}
		SetOf values = attr.getValue();
		if (values.size() != 1) {
			return null;
		}
		byte[] timeStamp = values.get(0).encode();
		return pki.verifyTimeStamp(signerInfo.getSignature(), timeStamp);
	}
}
