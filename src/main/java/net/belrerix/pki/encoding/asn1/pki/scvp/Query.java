package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * Query ::= SEQUENCE { queriedCerts CertReferences, checks CertChecks, wantBack [1] WantBack OPTIONAL,
 * validationPolicy ValidationPolicy, responseFlags ResponseFlags OPTIONAL, serverContextInfo [2] OPTIONAL,
 * validationTime [3] GeneralizedTime OPTIONAL, intermediateCerts [4] OPTIONAL, revInfos [5] OPTIONAL,
 * producedAt [6] OPTIONAL, queryExtensions [7] OPTIONAL }. Made by QueryBuilder.
 */
public final class Query {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPQuery");

	private Sequence seq;

	public Query(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not Query");
		this.seq = seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
