package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * Collects the fields of a CVRequest; a query must be set before build().
 */
public final class CVRequestBuilder {
	private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
	private static final TaggedType requestNonceType = (TaggedType) manager.get("SCVPCVRequest.requestNonce");
	private static final TaggedType signatureAlgType = (TaggedType) manager.get("SCVPCVRequest.signatureAlg");
	private static final TaggedType hashAlgType = (TaggedType) manager.get("SCVPCVRequest.hashAlg");

	private Query query;
	private byte[] requestNonce;
	private AlgorithmIdentifier signatureAlg;
	private String hashAlg;

	private CVRequestBuilder() {
	}

	public static CVRequestBuilder getInstance() {
		return new CVRequestBuilder();
	}

	public CVRequestBuilder setQuery(Query query) {
		this.query = query;
		return this;
	}

	public CVRequestBuilder setRequestNonce(byte[] requestNonce) {
		this.requestNonce = requestNonce;
		return this;
	}

	/**
	 * The signature algorithm the server should use for a protected response.
	 */
	public CVRequestBuilder setSignatureAlg(AlgorithmIdentifier signatureAlg) {
		this.signatureAlg = signatureAlg;
		return this;
	}

	/**
	 * The OID of the hash the server should use for the request reference and certificate IDs.
	 */
	public CVRequestBuilder setHashAlg(String hashAlg) {
		this.hashAlg = hashAlg;
		return this;
	}

	public CVRequest build() throws PkiException {
		if (query == null)
			throw new PkiException("no query");
		// cvRequestVersion is left at its DEFAULT 1.
		Sequence seq = new Sequence(CVRequest.getASN1Type());
		seq.add(query.getASN1Object());
		if (requestNonce != null)
			seq.add(new TaggedValue(requestNonceType, new OctetString(requestNonce)));
		if (signatureAlg != null)
			seq.add(new TaggedValue(signatureAlgType, signatureAlg.getASN1Object()));
		if (hashAlg != null)
			seq.add(new TaggedValue(hashAlgType, new ObjectIdentifier(hashAlg)));
		return new CVRequest(seq);
	}
}
