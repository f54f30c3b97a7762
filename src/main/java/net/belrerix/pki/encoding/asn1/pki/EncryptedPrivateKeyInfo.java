/*
 * Builds an RFC 5208 EncryptedPrivateKeyInfo from an algorithm identifier and already encrypted
 * bytes, and exposes the resulting Sequence for encoding.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * EncryptedPrivateKeyInfo ::= SEQUENCE { encryptionAlgorithm AlgorithmIdentifier,
 * encryptedData OCTET STRING } (RFC 5208)
 */
public final class EncryptedPrivateKeyInfo {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("EncryptedPrivateKeyInfo");

	private Sequence seq;

	public EncryptedPrivateKeyInfo(AlgorithmIdentifier encryptionAlgorithm, byte[] encryptedData) {
		// Items are added in field order: the algorithm first, then the encrypted bytes as an
		// OCTET STRING.
		seq = new Sequence(type);
		seq.add(encryptionAlgorithm.getASN1Object());
		seq.add(new OctetString(encryptedData));
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
