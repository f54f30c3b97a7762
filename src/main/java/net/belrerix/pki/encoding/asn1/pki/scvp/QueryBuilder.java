package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Boolean;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * Collects the fields of a Query. The checks and want backs come from setPkcDPV (delegated path
 * validation) or setPkcDPD (delegated path discovery); at least one queried certificate and one of
 * those is needed by build(). Without a validation policy the default policy (id-svp-defaultValPolicy)
 * is asked for.
 */
public final class QueryBuilder {
	public static final String CHECK_BUILD_PKC_PATH = "1.3.6.1.5.5.7.17.1";
	public static final String CHECK_BUILD_VALID_PKC_PATH = "1.3.6.1.5.5.7.17.2";
	public static final String CHECK_BUILD_STATUS_CHECKED_PKC_PATH = "1.3.6.1.5.5.7.17.3";

	private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
	private static final TaggedType pkcRefsType = (TaggedType) manager.get("SCVPCertReferences.pkcRefs");
	private static final TaggedType wantBackType = (TaggedType) manager.get("SCVPQuery.wantBack");
	private static final SequenceType responseFlagsType = (SequenceType) manager.get("SCVPQuery.responseFlags");
	private static final TaggedType validationTimeType = (TaggedType) manager.get("SCVPQuery.validationTime");

	private ArrayList<PKCReference> queriedCerts = new ArrayList<PKCReference>();
	private String check;
	private WantBack wantBack;
	private ValidationPolicy validationPolicy;
	private Sequence responseFlags;
	private Date validationTime;

	private QueryBuilder() {
	}

	public static QueryBuilder getInstance() {
		return new QueryBuilder();
	}

	/**
	 * Delegated path validation. type 2: a valid path; 3: a valid path with revocation status
	 * checked; 4: as 3, and the path and its revocation information back; 5: as 2, and the path back.
	 */
	public QueryBuilder setPkcDPV(int type) throws PkiException {
		switch (type) {
		case 2:
		case 5:
			check = CHECK_BUILD_VALID_PKC_PATH;
			break;
		case 3:
		case 4:
			check = CHECK_BUILD_STATUS_CHECKED_PKC_PATH;
			break;
		default:
			throw new PkiException("bad DPV type:" + type);
		}
		wantBack = type == 4 || type == 5 ? new WantBack(WantBack.PKC_BEST_CERT_PATH) : null;
		if (type == 4)
			wantBack.add(WantBack.PKC_REVOCATION_INFO);
		return this;
	}

	/**
	 * Delegated path discovery: the path back; type 1 also asks for its revocation information.
	 */
	public QueryBuilder setPkcDPD(int type) throws PkiException {
		if (type != 0 && type != 1)
			throw new PkiException("bad DPD type:" + type);
		check = CHECK_BUILD_PKC_PATH;
		wantBack = new WantBack(WantBack.PKC_BEST_CERT_PATH);
		if (type == 1)
			wantBack.add(WantBack.PKC_REVOCATION_INFO);
		return this;
	}

	public QueryBuilder setValidationPolicy(ValidationPolicy validationPolicy) {
		this.validationPolicy = validationPolicy;
		return this;
	}

	public QueryBuilder addQueriedCert(X509Certificate cert) throws PkiException {
		queriedCerts.add(PKCReference.NewCert(cert));
		return this;
	}

	/**
	 * Values equal to the DEFAULTs (false, true, true, true) are left out of the encoding.
	 */
	public QueryBuilder setResponseFlags(boolean fullRequestInResponse, boolean responseValidationPolByRef,
			boolean protectResponse, boolean cachedResponse) {
		responseFlags = new Sequence(responseFlagsType);
		responseFlags.add(Boolean.valueOf(fullRequestInResponse));
		responseFlags.add(Boolean.valueOf(responseValidationPolByRef));
		responseFlags.add(Boolean.valueOf(protectResponse));
		responseFlags.add(Boolean.valueOf(cachedResponse));
		return this;
	}

	public QueryBuilder setValidationTime(Date validationTime) {
		this.validationTime = validationTime;
		return this;
	}

	public Query build() throws PkiException {
		if (queriedCerts.isEmpty())
			throw new PkiException("no queriedCerts");
		if (check == null)
			throw new PkiException("no checks");
		SequenceOf refs = new SequenceOf((SequenceOfType) pkcRefsType.getInnerType());
		for (PKCReference ref : queriedCerts)
			refs.add(ref.getASN1Object());
		SequenceOf checks = new SequenceOf(CertChecks.getASN1Type());
		checks.add(new ObjectIdentifier(check));

		Sequence seq = new Sequence(Query.getASN1Type());
		seq.add(new TaggedValue(pkcRefsType, refs));
		seq.add(checks);
		if (wantBack != null)
			seq.add(new TaggedValue(wantBackType, wantBack.getASN1Object()));
		seq.add((validationPolicy != null ? validationPolicy : ValidationPolicyBuilder.getInstance()
				.setValidationPolRef(ValidationPolRef.newDefaultValPolicy()).build()).getASN1Object());
		if (responseFlags != null)
			seq.add(responseFlags);
		if (validationTime != null)
			seq.add(new TaggedValue(validationTimeType, new GeneralizedTime(validationTime)));
		return new Query(seq);
	}
}
