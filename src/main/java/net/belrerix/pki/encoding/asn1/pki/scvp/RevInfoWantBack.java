/*
 * Decodes the DER value of a revocation-info want back and exposes its revocationInfo list; only
 * the static decode creates one.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * RevInfoWantBack ::= SEQUENCE { revocationInfo RevocationInfos, extraCerts CertBundle OPTIONAL },
 * the value of an id-swb-pkc-revocation-info want back.
 */
public final class RevInfoWantBack {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPRevInfoWantBack");

	private Sequence seq;

	private RevInfoWantBack(byte[] der) throws PkiException {
		seq = (Sequence) ASN1Object.decode(der, type);
	}

	public static RevInfoWantBack decode(byte[] der) throws PkiException {
		return new RevInfoWantBack(der);
	}

	public RevocationInfos getRevocationInfo() throws PkiException {
		// Wraps the list again on every call, and RevocationInfos checks the list and each of its
		// elements each time.
		return new RevocationInfos((SequenceOf) seq.get("revocationInfo"));
	}
}
