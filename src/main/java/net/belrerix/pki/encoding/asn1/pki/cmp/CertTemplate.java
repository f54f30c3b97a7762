package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X500Name;

/**
 * source : RFC4211
 *
 * CertTemplate ::= SEQUENCE {
 *      version      [0] Version               OPTIONAL,
 *      serialNumber [1] INTEGER               OPTIONAL,
 *      signingAlg   [2] AlgorithmIdentifier   OPTIONAL,
 *      issuer       [3] Name                  OPTIONAL,
 *      validity     [4] OptionalValidity      OPTIONAL,
 *      subject      [5] Name                  OPTIONAL,
 *      publicKey    [6] SubjectPublicKeyInfo  OPTIONAL,
 *      issuerUID    [7] UniqueIdentifier      OPTIONAL,
 *      subjectUID   [8] UniqueIdentifier      OPTIONAL,
 *      extensions   [9] Extensions            OPTIONAL
 * }
 */
public final class CertTemplate {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CertTemplate");

	private ASN1Data data;

	public CertTemplate(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("bad CertTemplate");
		this.data = new ASN1Data("CertTemplate", seq);
	}

	public Sequence getASN1Object() {
		return (Sequence) data.getValue();
	}

	/**
	 * @return null when the template has no subject
	 */
	public X500Name getSubject() throws PkiException {
		ASN1Object obj = data.getValue("subject.value");
		return obj == null ? null : new X500Name((SequenceOf) obj);
	}

	/**
	 * @return null when the template has no public key
	 */
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() throws PkiException {
		ASN1Object obj = data.getValue("publicKey.value");
		return obj == null ? null : new SubjectPublicKeyInfo((Sequence) obj);
	}
}
