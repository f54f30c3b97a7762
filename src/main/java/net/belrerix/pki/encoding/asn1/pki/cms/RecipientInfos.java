/*
 * Holds the set of recipient infos of an enveloped message. It starts empty and is filled through
 * add when building, or is adopted from a decoded set after a type check. getMatchItem scans it
 * for the recipient that belongs to a certificate.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * RecipientInfos ::= SET SIZE (1..MAX) OF RecipientInfo
 */
public final class RecipientInfos {

	private static final SetOfType type = (SetOfType) ASN1TypeManager.getInstance().get("RecipientInfos");

	private SetOf set;

	public RecipientInfos() {
		set = new SetOf(type, true);
	}

	public RecipientInfos(SetOf set) throws PkiException {
		if (!type.match(set))
			throw new PkiException("not RecipientInfos");
		this.set = set;
	}

	/**
	 * Decodes DER bytes against the RecipientInfos type, then repeats the type check in the
	 * constructor.
	 */
	public static RecipientInfos decode(byte[] der) throws PkiException {
		return new RecipientInfos((SetOf) ASN1Object.decode(der, type));
	}

	public void add(RecipientInfo ri) throws ASN1Exception {
		set.add(ri.getASN1Object());
	}

	public SetOf getASN1Object() {
		return set;
	}

	/**
	 * @return 第一个与证书匹配的接收者信息，没有时返回null
	 */
	public RecipientInfo getMatchItem(X509Certificate cert) throws PkiException {
		// Scans in set order and stops at the first match; an element that is not a valid
		// RecipientInfo throws instead of being skipped.
		for (int i = 0; i < set.size(); i++) {
			RecipientInfo ri = new RecipientInfo(set.get(i));
			if (ri.match(cert))
				return ri;
		}
		return null;
	}
}
