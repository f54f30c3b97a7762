/*
 * Collects the fields of a TSTInfo and hands them to the TSTInfo constructor in build; imprint,
 * nonce and policy are often copied from a TimeStampReq. That constructor rejects a null policy,
 * imprint, serial number or time, so these must be set before build. The imprint can only come
 * from setTimeStampReq.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.PkiException;

/**
 * 设置TSTInfo辅助类
 *
 */
public class TSTInfoBuilder {
	/**
	 * Defaults: version V1, no ordering, and no nonce, TSA name or extensions unless set.
	 */
	private int version = TSTInfo.V1;
	private String policy;
	private MessageImprint hashValue;
	private byte[] serialNumber;
	private GeneralizedTime time;
	private Accuracy accuracy;
	private boolean ordering = false;
	private byte []nonce = null;
	private GeneralName tsaName = null;
	private Extensions exts = null;

	/**
	 * 构造TSTInfo
	 * @return 构造好的TSTInfo
	 * @throws PkiException
	 */
	public TSTInfo build() throws PkiException {
		return new TSTInfo(version, policy, hashValue, serialNumber, time, accuracy, ordering, nonce, tsaName, exts);
	}
	
	/**
	 * 获取采用的策略OID
	 * @return 采用的策略OID
	 */
	public String getPolicy() {
		return policy;
	}
	
	public void setAccuracy(Accuracy accuracy) {
		this.accuracy = accuracy;
	}
	
	public void setExtensions(Extensions exts) {
		this.exts = exts;
	}
	
	public void setOrdering(boolean ordering) {
		this.ordering = ordering;
	}
	
	public void setPolicy(String policy) {
		this.policy = policy;
	}
	
	public void setSerialNumber(BigInteger serialNumber) {
		// Stored as two's-complement bytes; TSTInfo turns them back with new BigInteger, so the
		// number round-trips.
		this.serialNumber = serialNumber.toByteArray();
	}
	
	public void setSerialNumber(byte[] serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public void setTime(Date time) throws ASN1Exception {
		this.time = new GeneralizedTime(time);
	}
	
	public void setTime(Date time, boolean hasMillis) throws ASN1Exception {
		this.time = new GeneralizedTime(time, hasMillis);
	}
	
	public void setTime(GeneralizedTime genTime) {
		this.time = genTime;
	}
	
	public void setTimeStampReq(TimeStampReq tsrReq, ArrayList<String> tsaPolicies) throws PkiException {
		String policy = tsrReq.getReqPolicy();
		// A requested policy must equal one of tsaPolicies exactly, or the call throws. With no
		// requested policy, the current one (from setPolicy, or null by default) is kept.
		if(policy != null) {
			boolean isInPolicyList = false;
			for (int i = 0; i < tsaPolicies.size(); i++) {
				if (tsaPolicies.get(i).equals(policy)) {
					isInPolicyList = true;
					break;
				}	
			}
			if (!isInPolicyList) {
				throw new PkiException("bad policy:" + policy);
			}
			this.policy = policy;
		}
		hashValue = tsrReq.getMessageImprint();
		nonce = tsrReq.getNonce().toByteArray();
	}
	
	public void setTsaCert(X509Certificate tsaCert) throws PkiException {
		// Uses the certificate subject as a directory name, replacing any name given to
		// setTsaName.
		tsaName = GeneralName.NewDirectoryName(tsaCert.getSubject());
	}
	
	public void setTsaName(GeneralName tsaName) {
		this.tsaName = tsaName;
	}
}
