/*
 * Identifies a certificate by issuer name and serial number. It is built from a certificate or
 * adopted from a decoded sequence after a type check, and can test whether a given certificate is
 * the one it names.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.X500Name;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber CertificateSerialNumber }
 */
public final class IssuerAndSerialNumber {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("IssuerAndSerialNumber");

	private Sequence seq;

	public IssuerAndSerialNumber(X509Certificate cert) throws PkiException {
		seq = new Sequence(type);
		seq.add(cert.getIssuer().getASN1Object());
		// The serial bytes are read as a signed big-endian integer, the same way match reads them,
		// so a certificate always matches an identifier built from it.
		seq.add(new Integer(new BigInteger(cert.getSerialNumber())));
	}

	public IssuerAndSerialNumber(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not IssuerAndSerialNumber");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}

	/**
	 * The serial numbers compare as integers and the issuer names by their encodings.
	 */
	public boolean match(X509Certificate cert) throws PkiException {
		BigInteger sn = ((Integer) seq.get(1)).getValue();
		// The cheap serial comparison runs first; the issuer name is rebuilt from the sequence
		// only when the serials agree.
		if (!sn.equals(new BigInteger(cert.getSerialNumber())))
			return false;
		return new X500Name((SequenceOf) seq.get(0)).equals(cert.getIssuer());
	}
}
