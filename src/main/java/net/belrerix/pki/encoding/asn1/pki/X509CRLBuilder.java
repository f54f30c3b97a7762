/*
 * Assembles and signs an X.509 CRL for the issuer certificate passed to the constructor, which
 * supplies the issuer name. Callers set thisUpdate and nextUpdate, and optionally the version,
 * entries and extensions. They then call sign(), which validates the collected state, builds the
 * TBSCertList sequence and encodes it. The issuer's signer signs those bytes, and the result is
 * wrapped with the algorithm into an X509CRL. Version 0 (v1) forbids CRL and entry extensions, and
 * v2 forbids duplicate extension OIDs.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * X509 CRL 构造类.
 */
public final class X509CRLBuilder {
	/**
	 * ASN.1 type definitions are looked up once by name from the shared type manager: the whole
	 * CRL, its signed part, and the tagged wrapper that crlExtensions need.
	 */
	private static final SequenceType crlType = (SequenceType)ASN1TypeManager.getInstance().get("CRL");
	private static final SequenceType tbsType = (SequenceType)ASN1TypeManager.getInstance().get("TBSCertList");
	private static final TaggedType extsType = (TaggedType)ASN1TypeManager.getInstance().get("TBSCertList.crlExtensions");

	private X509Certificate issuer;
	/**
	 * Holds the encoded version number, not the displayed one: 0 means v1 and the default 1 means
	 * v2. setVersion accepts only these two values.
	 */
	private int version = 1; //crl的版本号
	private Date thisUpdate; //必须 最近一次updatetime
	private Date nextUpdate; //必须 下一次updatetime
	private CRLEntries entries;
	private Extensions exts;

	public X509CRLBuilder(X509Certificate issuer) throws PkiException {
		if (issuer == null) {
			throw new PkiException("issuer is null");
		}

		this.issuer = issuer;
	}

	/**
	 * checkCompleteness runs first, so a builder with missing or inconsistent state fails before
	 * anything is encoded. Fields are added in TBSCertList order, and the optional ones are
	 * appended only when set. A v1 CRL with no entries therefore holds just the algorithm, issuer
	 * name, thisUpdate and nextUpdate.
	 */
	private Sequence buildTbs(final AlgorithmIdentifier signAlgo) throws PkiException {
		this.checkCompleteness();

		Sequence tbs = new Sequence(X509CRLBuilder.tbsType);
		// For version 0 the field is left out entirely rather than encoded as 0.
		if (this.version != 0) {
			tbs.add(new net.belrerix.pki.encoding.asn1.Integer(this.version));
		}
		tbs.add(signAlgo.getASN1Object());
		tbs.add(this.issuer.getSubject().getASN1Object());
		tbs.add(new Time(this.thisUpdate).getASN1Object());
		tbs.add(new Time(this.nextUpdate).getASN1Object());
		if (this.entries != null) {
			tbs.add(this.entries.getASN1Object());
		}
		if (this.exts != null) {
			tbs.add(new TaggedValue(X509CRLBuilder.extsType,this.exts.getASN1Object()));
		}

		return tbs;
	}

	/**
	 * Repeats the setters' version checks because the version can change after they ran. For
	 * example, setExtensions with the default version followed by setVersion(0) passes both
	 * setters and is rejected only here.
	 */
	private void checkCompleteness() throws PkiException {
		if (this.thisUpdate == null) {
			throw new PkiException("no thisUpdate");
		}
		if (this.nextUpdate == null) {
			throw new PkiException("no nextUpdate");
		}

		if (this.entries != null) {
			//v1不能有entry的扩展
			if (this.version == 0) {
				for (int i=0,count=this.entries.size();i<count;i++) {
					if (this.entries.get(i).getExtensions() == null) {
						continue;
					}
					throw new PkiException("v1 crl has crlentry extensions");
				}
			} else {
				//v2不能有重复扩展
				int entryExtCount;
				// Compares every extension OID of an entry with every other one in the same entry.
				// The same OID on two different entries is allowed.
				for (int i=0,count=this.entries.size();i<count;i++) {
					Extensions exts = this.entries.get(i).getExtensions();
					if (exts == null) {
						continue;
					}
					entryExtCount = exts.size();
					for (int j=0;j<entryExtCount;j++) {
						String oid = exts.get(j).getOid();
						for (int k=0;k<entryExtCount;k++) {
							if ((k != j) && oid.equals(exts.get(k).getOid())) {
								throw new PkiException("the entry("+i+") has duplicate crlentry extension"+oid);
							}
						}
					}
				}
			}
		}

		if (this.exts != null) {
			//v1下不能有扩展
			if (this.version == 0) {
				throw new PkiException("v1 crl has extensions");
			}

			//v2不能有重复的扩展
			int extCount = this.exts.size();
			for (int i=0;i<extCount;i++) {
				String oid = this.exts.get(i).getOid();
				// The i != j test keeps an extension from matching itself. With three extensions,
				// a shared OID at indexes 0 and 2 throws.
				for (int j=0;j<extCount;j++) {
					if ((i != j) && oid.equals(this.exts.get(j).getOid())) {
						throw new PkiException("crl has duplicate extension"+oid);
					}
				}
			}
		}
	}

	/**
	 * 可选
	 * @param entries CRLEntries对象
	 * @throws PkiException PkiException
	 */
	public void setCRLEntries(final CRLEntries entries) throws PkiException {
		// Only entry extensions under version 0 are rejected here; duplicate OIDs are caught later
		// by checkCompleteness. Passing null clears the entries.
		if (entries != null) {
			if (this.version == 0) {
				for (int i=0,count=entries.size();i<count;i++) {
					if (entries.get(i).getExtensions() == null) {
						continue;
					}
					throw new PkiException("v1 crl has crlentry extensions");
				}
			}
		}

		this.entries = entries;
	}

	/**
	 * 可选
	 * @param exts Extensions对象
	 * @throws PkiException PkiException
	 */
	public void setExtensions(final Extensions exts) throws PkiException {
		if (exts != null) {
			//v1下不能有扩展
			if (this.version == 0) {
				throw new PkiException("v1 crl has extensions");
			}
		}
		this.exts = exts;
	}

	/**
	 * 必须
	 * @param nextUpdate nextUpdate字段
	 * @throws PkiException PkiException
	 */
	public void setNextUpdate(final Date nextUpdate) throws PkiException {
		if (nextUpdate == null) {
			throw new PkiException("nextUpdate is null");
		}
		this.nextUpdate = nextUpdate;
	}

	/**
	 * 必须
	 * @param thisUpdate thisUpdate字段
	 * @throws PkiException PkiException
	 */
	public void setThisUpdate(final Date thisUpdate) throws PkiException {
		if (thisUpdate == null) {
			throw new PkiException("thisUpdate is null");
		}
		this.thisUpdate = thisUpdate;
	}

	/**
	 * 可选
	 * @param version version字段
	 * @throws PkiException PkiException
	 */
	public void setVersion(final int version) throws PkiException {
		if ((version != 1) && (version != 0)) {
			throw new PkiException("bad version "+ version);
		}
		this.version = version;
	}

	/**
	 * 必须
	 * @param signer 颁发者证书对应的签名类(sign)
	 * @param signAlgo 签名算法
	 * @return X509CRL对象
	 * @throws PkiException PkiException
	 */
	public X509CRL sign(final Signable signer,final AlgorithmIdentifier signAlgo) throws PkiException {
		if (signer == null) {
			throw new PkiException("signer is null");
		}
		if (signAlgo == null) {
			throw new PkiException("signAlgo is null");
		}

		// The same AlgorithmIdentifier is written both inside the TBS and after it, so the two
		// copies always agree.
		Sequence tbsCertList = this.buildTbs(signAlgo);

		// The signature covers the encoded TBS bytes, and the TBS sequence itself then becomes the
		// first element of the CRL.
		byte[] data = tbsCertList.encode();
		byte[] sign = signer.sign(signAlgo, data,0,data.length);

		Sequence crl = new Sequence(X509CRLBuilder.crlType);
		crl.add(tbsCertList);
		crl.add(signAlgo.getASN1Object());
		crl.add(new BitString(0, sign));

		return new X509CRL(crl);
	}
}
