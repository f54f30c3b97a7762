/*
 * Holds the encrypted content of an enveloped message: content type OID, cipher algorithm
 * identifier and ciphertext. The building constructor always includes the ciphertext. The other
 * constructor adopts a decoded sequence after a type check, where the ciphertext may be absent and
 * getEncryptedContent then returns null.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * EncryptedContentInfo ::= SEQUENCE { contentType ContentType,
 * contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 * encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 */
public final class EncryptedContentInfo {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("EncryptedContentInfo");

	private Sequence seq;

	public EncryptedContentInfo(String contentType, AlgorithmIdentifier alg, byte[] encryptedContent) throws ASN1Exception {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(contentType));
		seq.add(alg.getASN1Object());
		// The ciphertext goes under context tag 0 in implicit form; getEncryptedContent reads the
		// inner value back through the same TaggedValue.
		seq.add(new TaggedValue(ASN1Object.Context, 0, true, new OctetString(encryptedContent)));
	}

	public EncryptedContentInfo(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not EncryptedContentInfo");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public AlgorithmIdentifier getContentEncryptionAlgorithm() {
		// Position 1 holds the algorithm identifier in both the built and the decoded forms.
		return new AlgorithmIdentifier((Sequence) seq.get(1));
	}

	/**
	 * @return 密文，没有时返回null
	 */
	public byte[] getEncryptedContent() {
		ASN1Object o = seq.get("encryptedContent");
		if (o == null)
			return null;
		return ((OctetString) ((TaggedValue) o).getInnerValue()).getValue();
	}
}
