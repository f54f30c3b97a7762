package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * ReplyCheck ::= SEQUENCE { check OBJECT IDENTIFIER, status INTEGER DEFAULT 0 }
 */
public final class ReplyCheck {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPReplyCheck");

	private Sequence seq;

	/**
	 * @param status 0 when the check passed (left out of the encoding, as DEFAULT)
	 */
	public ReplyCheck(String check, int status) {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(check));
		seq.add(new Integer(status));
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
