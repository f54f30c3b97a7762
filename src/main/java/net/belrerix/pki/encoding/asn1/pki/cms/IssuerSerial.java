package net.belrerix.pki.encoding.asn1.pki.cms;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * IssuerSerial ::= SEQUENCE { issuer GeneralNames, serial CertificateSerialNumber,
 * issuerUID UniqueIdentifier OPTIONAL }
 */
public final class IssuerSerial {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("IssuerSerial");

	private Sequence seq;

	/**
	 * The issuer is the certificate's issuer as a directoryName; its issuerUniqueID is copied when
	 * present.
	 */
	public IssuerSerial(X509Certificate cert) throws PkiException {
		GeneralNames issuer = new GeneralNames();
		issuer.add(GeneralName.NewDirectoryName(cert.getIssuer()));
		seq = new Sequence(type);
		seq.add(issuer.getASN1Object());
		seq.add(new Integer(new BigInteger(cert.getSerialNumber())));
		if (cert.getIssuerUniqueID() != null)
			seq.add(cert.getIssuerUniqueID());
	}

	public IssuerSerial(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not IssuerSerial");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}

	/**
	 * The serial must be the certificate's, one directoryName must be its issuer, and an
	 * issuerUID must equal the certificate's issuerUniqueID.
	 */
	public boolean match(X509Certificate cert) throws PkiException {
		if (!((Integer) seq.get("serial")).getValue().equals(new BigInteger(cert.getSerialNumber())))
			return false;
		BitString uid = (BitString) seq.get("issuerUID");
		if (uid != null && !uid.equals(cert.getIssuerUniqueID()))
			return false;
		GeneralNames names = new GeneralNames((SequenceOf) seq.get("issuer"));
		for (int i = 0; i < names.size(); i++) {
			GeneralName name = names.get(i);
			if (name.getType() == GeneralName.DIRECTORYNAME_TYPE && name.getDirectoryName().equals(cert.getIssuer()))
				return true;
		}
		return false;
	}
}
