/*
 * Wraps one extension Sequence, which is either checked against the Extension type or built from
 * an OID, a critical flag and an ExtensionObject. Building encodes the value's ASN.1 object to DER
 * and stores those bytes in extnValue. getExtensionObject reverses this by decoding the bytes with
 * the class chosen from the OID, or from the value's first octet when the OID has no class of its
 * own.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.ocsp.PreferredSignatureAlgorithmsExtension;
import net.belrerix.pki.encoding.asn1.pki.ocsp.ServiceLocatorExtension;
import net.belrerix.pki.encoding.asn1.pmi.AAControlsExtension;

/**
 * Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }
 */
public final class Extension {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("Extension");

	private Sequence seq;

	public Extension(Sequence seq) throws PkiException {
		// type.match checks the Sequence's shape, so a wrapper made here holds a well-formed
		// Extension.
		if (!type.match(seq))
			throw new PkiException("not Extension");
		this.seq = seq;
	}

	/**
	 * critical FALSE is the DEFAULT and is left out of the encoding.
	 */
	public Extension(String oid, boolean critical, ExtensionObject value) throws PkiException {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(oid));
		seq.add(net.belrerix.pki.encoding.asn1.Boolean.valueOf(critical));
		// extnValue holds the DER of the value rather than the value itself, and getExtensionValue
		// returns these bytes.
		seq.add(new OctetString(value.getASN1Object().encode()));
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public String getOid() {
		return ((ObjectIdentifier) seq.get("extnID")).getString();
	}

	public boolean isCritical() {
		return ((net.belrerix.pki.encoding.asn1.Boolean) seq.get("critical")).isTrue();
	}

	/**
	 * @return extnValue的内容，即扩展值的DER编码
	 */
	public byte[] getExtensionValue() {
		return ((OctetString) seq.get("extnValue")).getValue();
	}

	/**
	 * Decodes extnValue with the class of the extension's OID. An OID with no class of its own is
	 * read by the value's tag as one of the plain-value extensions (string, INTEGER, OID, OCTET
	 * STRING, NULL, time); any other value gives null.
	 */
	public ExtensionObject getExtensionObject() throws PkiException {
		byte[] v = getExtensionValue();
		switch (getOid()) {
			case "2.5.29.9": return SubjectDirectoryAttributesExtension.decode(v);
			case "2.5.29.14": return OctetStringExtension.decode(v);
			case "2.5.29.15": return NamedBitStringExtension.decode(v);
			case "2.5.29.17": case "2.5.29.18": case "2.5.29.29": return GeneralNames.decode(v);
			case "2.5.29.19": return BasicConstraintsExtension.decode(v);
			case "2.5.29.20": case "2.5.29.27": case "2.5.29.54": return IntegerExtension.decode(v);
			case "2.5.29.24": return GeneralizedTimeExtension.decode(v);
			case "2.5.29.28": return IssuingDistributionPointExtension.decode(v);
			case "2.5.29.30": return NameConstraintsExtension.decode(v);
			case "2.5.29.31": case "2.5.29.46": return CRLDistributionPointsExtension.decode(v);
			case "2.5.29.32": return CertificatePoliciesExtension.decode(v);
			case "2.5.29.33": return PolicyMappingsExtension.decode(v);
			case "2.5.29.35": return AuthorityKeyIdentifierExtension.decode(v);
			case "1.3.6.1.5.5.7.1.1": case "1.3.6.1.5.5.7.1.11": return InfoAccessExtension.decode(v);
			case "1.3.6.1.5.5.7.1.6": return AAControlsExtension.decode(v);
			case "1.3.6.1.5.5.7.48.1.7": return ServiceLocatorExtension.decode(v);
			case "1.3.6.1.5.5.7.48.1.8": return PreferredSignatureAlgorithmsExtension.decode(v);
			default: return decodeByTag(v);
		}
	}

	private static ExtensionObject decodeByTag(byte[] v) throws PkiException {
		// An empty value gives null rather than an error.
		if (v.length == 0)
			return null;
		// v[0] is the universal identifier octet: 02 INTEGER, 04 OCTET STRING, 05 NULL, 06 OBJECT
		// IDENTIFIER, 0C UTF8String, 13 PrintableString, 17 UTCTime, 18 GeneralizedTime and 1E
		// BMPString. For example, 02 01 05 decodes as an IntegerExtension, while a SEQUENCE (30)
		// or any other tag gives null.
		switch (v[0]) {
			case 0x02: return IntegerExtension.decode(v);
			case 0x04: return OctetStringExtension.decode(v);
			case 0x05: return NullExtension.decode(v);
			case 0x06: return ObjectIdentifierExtension.decode(v);
			case 0x0c: return UTF8StringExtension.decode(v);
			case 0x13: return PrintableStringExtension.decode(v);
			case 0x17: return TimeExtension.decode(v);
			case 0x18: return GeneralizedTimeExtension.decode(v);
			case 0x1e: return BMPStringExtension.decode(v);
			default: return null;
		}
	}
}
