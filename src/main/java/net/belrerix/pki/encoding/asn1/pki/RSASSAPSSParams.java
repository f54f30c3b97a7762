/*
 * Reads and builds RSASSA-PSS parameters, whose fields each sit inside an explicit context tag.
 * Package-level helpers here build an MGF1 AlgorithmIdentifier, unwrap a tagged field and pull the
 * hash out of an MGF1 mask generator; RSAESOAEPParams calls them for the fields the two structures
 * share.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * RSASSA-PSS-params ::= SEQUENCE { hashAlgorithm [0] DEFAULT sha1, maskGenAlgorithm [1] DEFAULT
 * mgf1SHA1, saltLength [2] INTEGER DEFAULT 20, trailerField [3] INTEGER DEFAULT 1 } (RFC 8017)
 */
public final class RSASSAPSSParams {

	/**
	 * Package-visible, so RSAESOAEPParams can check and build the same mask generator.
	 */
	static final String MGF1_OID = "1.2.840.113549.1.1.8";

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("RSASSA-PSS-params");

	private Sequence seq;

	public RSASSAPSSParams(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not RSASSA-PSS-params");
		this.seq = seq;
	}

	/**
	 * MGF1 with mgf1HashOid; the trailer field is 1. The hash identifiers carry no parameters.
	 */
	public RSASSAPSSParams(String hashOid, String mgf1HashOid, int saltLength) throws PkiException {
		seq = new Sequence(type);
		seq.add(tagged(0, AlgorithmIdentifier.CreateAlgorithmIdentifier(hashOid).getASN1Object()));
		seq.add(tagged(1, mgf1(mgf1HashOid)));
		// trailerField is left out, so the built structure relies on its DEFAULT.
		seq.add(tagged(2, new net.belrerix.pki.encoding.asn1.Integer(saltLength)));
	}

	/**
	 * Builds AlgorithmIdentifier { MGF1, hash AlgorithmIdentifier }, with the hash identifier as
	 * the mask generator's parameter.
	 */
	static Sequence mgf1(String hashOid) {
		return new AlgorithmIdentifier(MGF1_OID, AlgorithmIdentifier.CreateAlgorithmIdentifier(hashOid).getASN1Object())
				.getASN1Object();
	}

	private TaggedValue tagged(int n, ASN1Object v) throws PkiException {
		// n indexes the field names, so only 0, 1 and 2 are valid; 2 selects the TaggedType of
		// saltLength.
		return new TaggedValue((TaggedType) ASN1TypeManager.getInstance().get("RSASSA-PSS-params."
				+ new String[] { "hashAlgorithm", "maskGenAlgorithm", "saltLength" }[n]), v);
	}

	static ASN1Object inner(Sequence seq, String name) {
		// The named field must be present; the tagged wrapper is stripped and its inner value
		// returned.
		return ((TaggedValue) seq.get(name)).getInnerValue();
	}

	/**
	 * @return MGF1的哈希算法；掩码生成算法不是MGF1时抛出异常
	 */
	static AlgorithmIdentifier mgf1Hash(Sequence seq) throws PkiException {
		AlgorithmIdentifier mgf = new AlgorithmIdentifier((Sequence) inner(seq, "maskGenAlgorithm"));
		if (!mgf.getOid().equals(MGF1_OID) || mgf.getParam() == null)
			throw new PkiException("unsupport mask gen algorithm " + mgf.getOid());
		// The MGF1 parameter is reparsed as an AlgorithmIdentifier; for params built through
		// mgf1(h), this yields the identifier that CreateAlgorithmIdentifier(h) made.
		return new AlgorithmIdentifier((Sequence) mgf.getParam().to(AlgorithmIdentifier.getASN1Type()));
	}

	public AlgorithmIdentifier getHashAlgorithm() {
		return new AlgorithmIdentifier((Sequence) inner(seq, "hashAlgorithm"));
	}

	public AlgorithmIdentifier getMgf1HashAlgorithm() throws PkiException {
		return mgf1Hash(seq);
	}

	public int getSaltLength() throws PkiException {
		// Reads the integer inside the [2] tag; params built with saltLength 32 return 32.
		return ((net.belrerix.pki.encoding.asn1.Integer) inner(seq, "saltLength")).getIntegerValue();
	}

	public int getTrailerField() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer) inner(seq, "trailerField")).getIntegerValue();
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
