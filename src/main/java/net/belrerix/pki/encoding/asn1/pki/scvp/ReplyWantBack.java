package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * ReplyWantBack ::= SEQUENCE { wb OBJECT IDENTIFIER, value OCTET STRING }
 */
public final class ReplyWantBack {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPReplyWantBack");

	private Sequence seq;

	public ReplyWantBack(String wb, byte[] value) {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(wb));
		seq.add(new OctetString(value));
	}

	public ReplyWantBack(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not ReplyWantBack");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}

	/**
	 * @return the want back OID, e.g. WantBack.PKC_BEST_CERT_PATH
	 */
	public String getWb() {
		return ((ObjectIdentifier) seq.get("wb")).getString();
	}

	/**
	 * @return the DER encoding of the item the want back OID names (a CertBundle for a path)
	 */
	public byte[] getValue() {
		return ((OctetString) seq.get("value")).getValue();
	}
}
