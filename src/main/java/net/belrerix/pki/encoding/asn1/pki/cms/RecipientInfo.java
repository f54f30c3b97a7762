package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * RecipientInfo ::= CHOICE { ktri KeyTransRecipientInfo, kari [1] KeyAgreeRecipientInfo,
 * kekri [2] KEKRecipientInfo, pwri [3] PasswordRecipientInfo, ori [4] OtherRecipientInfo }
 */
public final class RecipientInfo {
	public static final int KTRI_TYPE = 1;
	public static final int KARI_TYPE = 2;
	public static final int KEKRI_TYPE = 3;
	public static final int PWRI_TYPE = 4;
	public static final int ORI_TYPE = 5;

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("RecipientInfo");

	private ASN1Object value;

	public RecipientInfo(ASN1Object value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not RecipientInfo");
		this.value = value;
	}

	public static RecipientInfo newKari(KeyAgreeRecipientInfo kari) throws PkiException {
		return new RecipientInfo(new TaggedValue(ASN1Object.Context, 1, true, kari.getASN1Object()));
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	/**
	 * @return KTRI_TYPE..ORI_TYPE: ktri is untagged, the others are their tag number plus one
	 */
	public int getType() {
		if (value instanceof Sequence)
			return KTRI_TYPE;
		return ((TaggedValue) value).getTagNumber() + 1;
	}

	/**
	 * @return null unless the type is KTRI_TYPE
	 */
	public KeyTransRecipientInfo getKtri() throws PkiException {
		if (getType() != KTRI_TYPE)
			return null;
		return new KeyTransRecipientInfo((Sequence) value);
	}

	/**
	 * Only key transport and key agreement recipients can match a certificate.
	 */
	public boolean match(X509Certificate cert) throws PkiException {
		if (getType() == KTRI_TYPE)
			return getKtri().match(cert);
		if (getType() == KARI_TYPE)
			return new KeyAgreeRecipientInfo((Sequence) ((TaggedValue) value).getInnerValue()).match(cert);
		return false;
	}
}
