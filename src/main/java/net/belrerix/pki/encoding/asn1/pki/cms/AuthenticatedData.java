/*
 * Assembles a CMS AuthenticatedData from parts that are already built, and encodes it bare or
 * inside a ContentInfo. The constructor appends fields in the order of the definition. Version,
 * recipient infos, MAC algorithm, encapsulated content and MAC are always written. The four
 * optional parts appear only when non-null, under their context tags.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attributes;

/**
 * AuthenticatedData ::= SEQUENCE { version CMSVersion, originatorInfo [0] IMPLICIT OriginatorInfo
 * OPTIONAL, recipientInfos RecipientInfos, macAlgorithm MessageAuthenticationCodeAlgorithm,
 * digestAlgorithm [1] DigestAlgorithmIdentifier OPTIONAL, encapContentInfo EncapsulatedContentInfo,
 * authAttrs [2] IMPLICIT AuthAttributes OPTIONAL, mac MessageAuthenticationCode,
 * unauthAttrs [3] IMPLICIT UnauthAttributes OPTIONAL }
 */
public final class AuthenticatedData {
	public static final String OID = "1.2.840.113549.1.9.16.1.2";

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("AuthenticatedData");

	private Sequence seq;

	/**
	 * originatorInfo, digestAlgorithm, authAttrs and unauthAttrs may be null and are then left out.
	 */
	public AuthenticatedData(int version, OriginatorInfo originatorInfo, RecipientInfos recipientInfos,
			AlgorithmIdentifier macAlgorithm, AlgorithmIdentifier digestAlgorithm, EncapsulatedContentInfo encapContentInfo,
			Attributes authAttrs, byte[] mac, Attributes unauthAttrs) throws PkiException {
		// Each add appends, so the order of these steps is the order of the encoded fields.
		seq = new Sequence(type);
		seq.add(new Integer(version));
		// Tag 0 uses the implicit form, as [0] IMPLICIT asks for; tags 1 to 3 below use the same
		// form.
		if (originatorInfo != null)
			seq.add(new TaggedValue(ASN1Object.Context, 0, true, originatorInfo.getASN1Object()));
		// recipientInfos, macAlgorithm and encapContentInfo are required; a null one fails here
		// when it is dereferenced.
		seq.add(recipientInfos.getASN1Object());
		seq.add(macAlgorithm.getASN1Object());
		if (digestAlgorithm != null)
			seq.add(new TaggedValue(ASN1Object.Context, 1, true, digestAlgorithm.getASN1Object()));
		seq.add(encapContentInfo.getASN1Object());
		if (authAttrs != null)
			seq.add(new TaggedValue(ASN1Object.Context, 2, true, authAttrs.getASN1Object()));
		seq.add(new OctetString(mac));
		if (unauthAttrs != null)
			seq.add(new TaggedValue(ASN1Object.Context, 3, true, unauthAttrs.getASN1Object()));
	}

	/**
	 * @param contentInfo 是否加上ContentInfo包装
	 */
	public byte[] encode(boolean contentInfo) throws ASN1Exception {
		// With contentInfo false the bare sequence is encoded; otherwise it is first wrapped in a
		// ContentInfo under OID.
		if (!contentInfo)
			return seq.encode();
		return new ContentInfo(OID, seq).getASN1Object().encode();
	}
}
