/*
 * Wraps the ASN.1 PBES2-params SEQUENCE, which holds the key derivation function
 * AlgorithmIdentifier at element 0 and the encryption scheme at element 1. An instance is built
 * from the two identifiers, from a matched Sequence, or by decoding bytes.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class PBES2Params {

    private static final SequenceType type = (SequenceType) ASN1TypeManager
	    .getInstance().get("PBES2-params");

    public static SequenceType getASN1Type() {
	return type;
    }

    private Sequence seq;

    public PBES2Params(AlgorithmIdentifier keyDerivationFunc,
	    AlgorithmIdentifier encryptionScheme) {
	// The order of these adds fixes element 0 as the key derivation function, which
	// getKeyDerivationFunc relies on.
	seq = new Sequence(type);
	seq.add(keyDerivationFunc.getASN1Object());
	seq.add(encryptionScheme.getASN1Object());
    }

    public PBES2Params(Sequence pbes2Params) throws PkiException {
	if (!type.match(pbes2Params))
	    throw new PkiException("not PBES2-params");
	else
	    this.seq = pbes2Params;
    }

    private PBES2Params(byte[] b) throws ASN1Exception {
	seq = (Sequence) ASN1Object.decode(b, type);
    }

    public static PBES2Params decode(byte[] b) throws ASN1Exception {
	return (new PBES2Params(b));
    }

    public Sequence getASN1Object() {
	return seq;
    }

    /**
     * Each call wraps element 1 in a new AlgorithmIdentifier rather than reusing one.
     */
    public AlgorithmIdentifier getEncryptionScheme() {
	ASN1Object obj = seq.get(1);
	return new AlgorithmIdentifier((Sequence) obj);
    }

    public AlgorithmIdentifier getKeyDerivationFunc() {
	ASN1Object obj = seq.get(0);
	return new AlgorithmIdentifier((Sequence) obj);
    }

}
