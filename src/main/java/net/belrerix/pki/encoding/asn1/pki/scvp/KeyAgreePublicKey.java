/*
 * Holds a key-agreement public key structure as an ASN.1 sequence checked against the registered
 * SCVPKeyAgreePublicKey type. It is built from parts, wrapped from an already decoded sequence, or
 * decoded from bytes. The getters read fixed positions: algorithm, key bits, MAC algorithm, then
 * an optional key derivation algorithm.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

public final class KeyAgreePublicKey {
	private static final SequenceType type;

	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get(
				"SCVPKeyAgreePublicKey");
	}

	private Sequence seq;

	public KeyAgreePublicKey(Sequence derObj) throws PkiException {
		if (type.match(derObj)) {
			seq = derObj;
		} else {
			throw new PkiException("not KeyAgreePublicKey");
		}
	}

	/**
	 * The first three parts are required and added in that order; kdf is appended as a fourth
	 * element only when given.
	 */
	public KeyAgreePublicKey(AlgorithmIdentifier keyEncAlg, BitString publicKey,
			AlgorithmIdentifier macAlg, AlgorithmIdentifier kdf)
			throws PkiException {
		if (keyEncAlg == null)
			throw new PkiException("algorithm is NULL");
		if (publicKey == null)
			throw new PkiException("publicKey is NULL");
		if (macAlg == null)
			throw new PkiException("macAlgorithm is NULL");

		seq = new Sequence(type);
		seq.add(keyEncAlg.getASN1Object());
		seq.add(publicKey);
		seq.add(macAlg.getASN1Object());

		if (kdf != null)
			seq.add(kdf.getASN1Object());
	}

	private KeyAgreePublicKey(byte[] data) throws ASN1Exception {
		seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static KeyAgreePublicKey decode(byte[] data) throws ASN1Exception {
		return new KeyAgreePublicKey(data);
	}

	public static ASN1Type getASN1Type() {
		return type;
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public AlgorithmIdentifier getAlgorithm() {
		return new AlgorithmIdentifier((Sequence) seq.get(0));
	}

	public AlgorithmIdentifier getKDF() {
		// Three elements means the optional kdf was left out, so null is returned instead of
		// reading index 3.
		if (seq.size() == 3) {
			return null;
		}

		return new AlgorithmIdentifier((Sequence) seq.get(3));
	}

	public AlgorithmIdentifier getMacAlgorithm() {
		return new AlgorithmIdentifier((Sequence) seq.get(2));
	}

	public BitString getPublicKey() {
		return (BitString) seq.get(1);
	}
}
