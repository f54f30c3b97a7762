/*
 * Decodes a DER certificate bundle, such as a returned path, into a list of certificates read by
 * index through get and size; only the static decode creates one.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * CertBundle ::= SEQUENCE SIZE (1..MAX) OF Certificate, e.g. the value of an
 * id-swb-pkc-best-cert-path want back (the path from the certificate to the trust anchor).
 */
public final class CertBundle {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPCertBundle");

	private ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();

	private CertBundle(byte[] der) throws PkiException {
		// Every element becomes an X509Certificate at decode time, so any error that constructor
		// raises comes out of decode, not a later get.
		SequenceOf seqOf = (SequenceOf) ASN1Object.decode(der, type);
		for (int i = 0; i < seqOf.size(); i++)
			certs.add(new X509Certificate((Sequence) seqOf.get(i)));
	}

	public static CertBundle decode(byte[] der) throws PkiException {
		return new CertBundle(der);
	}

	public X509Certificate get(int index) {
		// index runs from 0 to size() - 1; outside that range ArrayList throws
		// IndexOutOfBoundsException.
		return certs.get(index);
	}

	public int size() {
		return certs.size();
	}
}
