/*
 * Reads and builds RSAES-OAEP parameters: hash, mask generation and label source fields, each
 * wrapped in its explicit context tag. It borrows the tag unwrapping, MGF1 building and MGF1 hash
 * extraction helpers of RSASSAPSSParams, so both parameter types read their shared fields the same
 * way.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * RSAES-OAEP-params ::= SEQUENCE { hashAlgorithm [0] DEFAULT sha1, maskGenAlgorithm [1] DEFAULT
 * mgf1SHA1, pSourceAlgorithm [2] DEFAULT pSpecifiedEmpty } (RFC 8017)
 */
public final class RSAESOAEPParams {

	private static final String PSPECIFIED_OID = "1.2.840.113549.1.1.9";
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("RSAES-OAEP-params");

	private Sequence seq;

	public RSAESOAEPParams(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not RSAES-OAEP-params");
		this.seq = seq;
	}

	/**
	 * MGF1 with mgf1HashOid, and the label given as pSpecified.
	 */
	public RSAESOAEPParams(String hashOid, String mgf1HashOid, byte[] label) throws PkiException {
		ASN1TypeManager m = ASN1TypeManager.getInstance();
		seq = new Sequence(type);
		// All three fields are written even when they would equal the defaults. Each is wrapped in
		// the TaggedType registered under its dotted field name.
		seq.add(new TaggedValue((TaggedType) m.get("RSAES-OAEP-params.hashAlgorithm"),
				AlgorithmIdentifier.CreateAlgorithmIdentifier(hashOid).getASN1Object()));
		seq.add(new TaggedValue((TaggedType) m.get("RSAES-OAEP-params.maskGenAlgorithm"), RSASSAPSSParams.mgf1(mgf1HashOid)));
		// The label becomes the OCTET STRING parameter of a pSpecified AlgorithmIdentifier.
		seq.add(new TaggedValue((TaggedType) m.get("RSAES-OAEP-params.pSourceAlgorithm"),
				new AlgorithmIdentifier(PSPECIFIED_OID, new OctetString(label)).getASN1Object()));
	}

	public AlgorithmIdentifier getHashAlgorithm() {
		return new AlgorithmIdentifier((Sequence) RSASSAPSSParams.inner(seq, "hashAlgorithm"));
	}

	public AlgorithmIdentifier getMgf1HashAlgorithm() throws PkiException {
		return RSASSAPSSParams.mgf1Hash(seq);
	}

	/**
	 * @return pSpecified的标签值
	 */
	public byte[] getLabel() throws PkiException {
		AlgorithmIdentifier p = new AlgorithmIdentifier((Sequence) RSASSAPSSParams.inner(seq, "pSourceAlgorithm"));
		// Any other source OID, or a pSpecified without a parameter, is rejected here; no default
		// label is assumed.
		if (!p.getOid().equals(PSPECIFIED_OID) || p.getParam() == null)
			throw new PkiException("unsupport pSourceAlgorithm " + p.getOid());
		// The parameter is converted to an OctetString and its raw bytes are returned, so a label
		// passed to the building constructor comes back byte for byte.
		return ((OctetString) p.getParam().to(OctetStringType.getInstance())).getValue();
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
