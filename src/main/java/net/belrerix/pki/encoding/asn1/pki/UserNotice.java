/*
 * Holds a UserNotice as a Sequence of the registered UserNotice type. It is made by validating an
 * existing Sequence, by decoding bytes, or by assembling the two optional parts. The getters look
 * up fields by name and wrap them, returning null when the field is absent.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/*
UserNotice ::= SEQUENCE {
       noticeRef NoticeReference OPTIONAL,
       explicitText DisplayText OPTIONAL}

NoticeReference ::= SEQUENCE {
  organization DisplayText,
  noticeNumbers SEQUENCE OF INTEGER }

DisplayText ::= CHOICE {ia5String IA5String (SIZE (1..200)),
visibleString VisibleString (SIZE (1..200)),
bmpString BMPString (SIZE (1..200)),
utf8String UTF8String (SIZE (1..200)) }
*/
public final class UserNotice {
	private final static SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("UserNotice");
	private Sequence seq;

	public UserNotice(Sequence seq) throws PkiException {
		// Only this constructor runs the explicit match; the byte constructor relies on
		// ASN1Object.decode with the same type.
		if (!type.match(seq)) {
			throw new PkiException("not UserNotice");
		}
		this.seq = seq;
	}
	public UserNotice(NoticeReference ref,DisplayText text){
		this.seq = new Sequence(type);
		
		
		// Parts are added in schema order, noticeRef before explicitText; with both null the
		// sequence is empty, which the schema allows.
		if(ref!=null){
			this.seq.add(ref.getASN1Object());
		}
		if(text!=null){
			this.seq.add(text.getASN1Object());
		}
	}
	private UserNotice(byte[] input) throws ASN1Exception {
		this.seq = (Sequence) ASN1Object.decode(input, type);
	}

	public static UserNotice decode(byte[] input) throws ASN1Exception {
		return new UserNotice(input);
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public Sequence getASN1Object() {
		return this.seq;
	}

	public DisplayText getExplicitText() throws PkiException {
		ASN1Object obj = this.seq.get("explicitText");
		// A null lookup result means the optional field was not encoded.
		if (obj == null) {
			return null;
		}
		return new DisplayText(obj);
	}

	/**
	 * 得到NoticeReference
	 * @throws PkiException
	 */
	public NoticeReference getNoticeRef() throws PkiException {
		ASN1Object obj = this.seq.get("noticeRef");
		if (obj == null) {
			return null;
		}
		return new NoticeReference((Sequence) obj);
	}

}
