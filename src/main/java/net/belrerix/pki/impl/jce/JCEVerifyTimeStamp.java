/*
 * Verifies a time-stamp token over caller data and exposes the fields of its TSTInfo.
 * verifyTimeToken runs the token through JCESignedDataVerify and requires exactly one signer whose
 * certificate carries the time-stamping extended key usage. It parses the signed content as
 * TSTInfo and compares its message imprint with a fresh hash of the caller's bytes. tstInfo and
 * signCert are stored only after every check passes, so the TSTInfo getters throw until a
 * successful call, while getTsaCert returns null instead.
 */
package net.belrerix.pki.impl.jce;

import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.pki.tsp.Accuracy;
import net.belrerix.pki.encoding.asn1.pki.tsp.MessageImprint;
import net.belrerix.pki.encoding.asn1.pki.tsp.TSTInfo;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.IVerifyTimeStamp;
import net.belrerix.pki.global.X509Certificate;

public class JCEVerifyTimeStamp implements IVerifyTimeStamp
{
	private TSTInfo tstInfo;
	private JCEPki pki;

	private X509Certificate signCert;
	
	JCEVerifyTimeStamp(JCEPki pki)
	{
		this.pki = pki;
	}
	
	/**
	 * Throws unless the certificate lists the time-stamping extended key usage; a certificate with
	 * no extended key usage extension fails as well.
	 */
	void checkTimeStampCert(X509Certificate signCert) throws PkiException
	{
		String[] keyUsages = signCert.getExtKeyUsage();
		if (keyUsages == null) {
			throw new PkiException("timestamp cert not extkeyusage extension");
		}
		boolean flag = false;
		for (int i = 0; i < keyUsages.length; ++i) {
			if (keyUsages[i].equals("1.3.6.1.5.5.7.3.8")) {
				flag = true;
			}
		}
		if (!flag) {
			throw new PkiException("timestamp cert not timstamping extkeyusage");
		}
	}
	
	public int getAccuracyMicros() throws PkiException
	{
		if (tstInfo == null) {
			throw new PkiException("not call verifyTimeToken");
		}
		
		// Accuracy is optional in the token; -1 means it is absent, here and in the two getters
		// below.
		Accuracy a = tstInfo.getAccuracy();
		if (a == null) {
			return -1;
		}
		return a.getMicros();
	}
	
	public int getAccuracyMillis() throws PkiException
	{
		if (tstInfo == null) {
			throw new PkiException("not call verifyTimeToken");
		}
		
		Accuracy a = tstInfo.getAccuracy();
		if (a == null) {
			return -1;
		}
		return a.getMillis();
	}
	
	public int getAccuracySeconds() throws PkiException
	{
		if (tstInfo == null) {
			throw new PkiException("not call verifyTimeToken");
		}
		
		Accuracy a = tstInfo.getAccuracy();
		if (a == null) {
			return -1;
		}
		return a.getSeconds();
	}
	
	public String getPolicy() throws PkiException
	{
		if (tstInfo == null) {
			throw new PkiException("not call verifyTimeToken");
		}
		
		return tstInfo.getPolicy();
	}
	
	public String getSerialNumber() throws PkiException
	{
		if (tstInfo == null) {
			throw new PkiException("not call verifyTimeToken");
		}
		
		return Hex.encode(true, tstInfo.getSerialNumber());
	}
	
	public Date getTime() throws PkiException
	{
		if (tstInfo == null) {
			throw new PkiException("not call verifyTimeToken");
		}
		
		return tstInfo.getTime();
	}
	
	public X509Certificate getTsaCert()
	{
		return signCert;
	}
	
	public void verifyTimeToken(byte[] token, int tokenOffset, int tokenLen, 
			byte[] tbs, int offset, int tbsLen) throws PkiException
	{
		// The constraints for the embedded SignedData are fixed here and not taken from the
		// caller.
		SignedDataVerifyInfo info = new SignedDataVerifyInfo(
				null, true, true, null, 1);
		JCESignedDataVerify verify = new JCESignedDataVerify(pki, info);
		// The returned bytes are the encapsulated content, parsed as TSTInfo below.
		byte[] tstInfo = verify.verify(token, tokenOffset, tokenLen);
		// Checked after verify because the count comes from the SignedData it parsed; tokens with
		// several signers are refused.
		if (verify.getSignerCount() != 1) {
			throw new PkiException("too much signerinfo");
		}
		
		X509Certificate signCert = verify.getSignCert();
		checkTimeStampCert(signCert);
		
		TSTInfo stmp = new TSTInfo(tstInfo);
		MessageImprint mi = stmp.getMessageImprint();
		// The token's message imprint names the hash algorithm, so the token decides how tbs is
		// hashed; an OID the pki cannot build a hash for fails.
		IHash hash = pki.getHashObject(mi.getHashAlgorithm().getOid());
		if (hash == null) {
			throw new PkiException("create hash object fail");
		}
		hash.update(tbs, offset, tbsLen);
		if (!Arrays.equals(hash.doFinal(), mi.getHashedMessage())) {
			throw new PkiException("hash value mismatch");
		}
		// Assigned last, so a failed call leaves the results of an earlier successful call
		// untouched.
		this.tstInfo = stmp;
		this.signCert = signCert;
	}
}
