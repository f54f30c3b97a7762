/*
 * Wraps an ASN.1 Attribute, a SEQUENCE of an object identifier followed by a SET OF values, behind
 * typed constructors and accessors. Each constructor either builds the backing Sequence or adopts
 * a checked one. The getters read element 0 as the ObjectIdentifier and element 1 as the SetOf, so
 * they depend on that order. Values can be given as raw encoded bytes, as one decoded object, as a
 * list or as a ready-made SetOf. The static decode path parses a whole encoded Attribute against
 * the registered "Attribute" type. The string constants hold dotted identifiers to pass as the
 * type argument or to compare with getType().
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.AnyType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

public final class Attribute
{
	/**
	 * Dotted object identifier strings. Attributes.get(String) compares them with getType() by
	 * plain string equality, so the exact dotted form matters.
	 */
	public static final String CONTENT_TYPE = "1.2.840.113549.1.9.3";
	public static final String MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
	public static final String SIGNING_TIME = "1.2.840.113549.1.9.5";
	public static final String COUNTERSIGNATURE = "1.2.840.113549.1.9.6";
	public static final String CHALLENGE_PASSWORD = "1.2.840.113549.1.9.7";
	public static final String EXTENSION_REQUEST = "1.2.840.113549.1.9.14";
	public static final String SMIME_CAPABILITIES = "1.2.840.113549.1.9.15";
	public static final String FRIENDLY_NAME = "1.2.840.113549.1.9.20";
	public static final String LOCAL_KEY_ID = "1.2.840.113549.1.9.21";
	public static final String CMS_ALGORITHM_PROTECTION = "1.2.840.113549.1.9.52";
	public static final String SIGNING_CERTIFICATE = "1.2.840.113549.1.9.16.2.12";
	public static final String SIGNING_CERTIFICATE_V2 = "1.2.840.113549.1.9.16.2.47";
	public static final String SIGNATURE_TIMESTAMP = "1.2.840.113549.1.9.16.2.14";
	public static final String COMPLETE_CERTIFICATE_REFS = "1.2.840.113549.1.9.16.2.21";
	public static final String COMPLETE_REVOCATION_REFS = "1.2.840.113549.1.9.16.2.22";
	public static final String CERT_CRL_TIMESTAMP = "1.2.840.113549.1.9.16.2.26";
	public static final String ESC_TIMESTAMP = "1.2.840.113549.1.9.16.2.25";
	public static final String ARCHIVE_TIMESTAMP_V2 = "1.2.840.113549.1.9.16.2.48";
	public static final String ATTRIBUTE_CERTIFICATE_REFS = "1.2.840.113549.1.9.16.2.44";
	public static final String ATTRIBUTE_REVOCATION_REFS = "1.2.840.113549.1.9.16.2.45";
	public static final String SIGNATURE_POLICY_IDENTIFIER = "1.2.840.113549.1.9.16.2.15";
	public static final String OTHER_SIGNING_CERTIFICATE = "1.2.840.113549.1.9.16.2.19";
	public static final String CONTENT_IDENTIFIER = "1.2.840.113549.1.9.16.2.7";

	public static final String ADBE_REVOCATIONINFO_ARCHIVAL = "1.2.840.113583.1.1.8";

	public static final String CONTENT_HINTS = "1.2.840.113549.1.9.16.2.4";

	public static final String ARCHIVE_TIMESTAMP_V3 = "0.4.0.1733.2.4";
	public static final String ATS_HASH_INDEX = "0.4.0.1733.2.5";
	public static final String LONG_TERM_VALIDATION = "0.4.0.1733.2.2";
	public static final String ATS_HASH_INDEX_V3 = "0.4.0.19122.1.5";

	public static final String CONTENT_REFERENCE = "1.2.840.113549.1.9.16.2.10";
	public static final String CONTENT_TIMESTAMP = "1.2.840.113549.1.9.16.2.20";
	public static final String SIGNER_ATTRIBUTE = "1.2.840.113549.1.9.16.2.18";
	public static final String SIGNER_LOCATION = "1.2.840.113549.1.9.16.2.17";
	public static final String CERTIFICATE_VALUES = "1.2.840.113549.1.9.16.2.23";
	public static final String REVOCATION_VALUES = "1.2.840.113549.1.9.16.2.24";
	public static final String COMMITMENT_TYPE_IDENTIFIER = "1.2.840.113549.1.9.16.2.16";

	public static final String RANDOM_NONCE = "1.2.840.113549.1.9.25.3";
	public static final String SEQUENCE_NUMBER = "1.2.840.113549.1.9.25.4";

	public static final String RFC3281_CLEARANCE = "2.5.1.5.55";

	public static final String SMIME_ENCRYPTION_KEY_PREFERENCE = "1.2.840.113549.1.9.16.2.11";

	public static final String ACCESS_IDENTITY = "1.3.6.1.5.5.7.10.2";
	public static final String CHARGING_IDENTITY = "1.3.6.1.5.5.7.10.3";
	public static final String GROUP = "1.3.6.1.5.5.7.10.4";
	public static final String ROLE = "2.5.4.72";
	public static final String ENC_ATTRS = "1.3.6.1.5.5.7.10.6";

	public static final String CLEARANCE = "2.5.4.55";
	public static final String SERVICE_AUTH_INFO = "1.3.6.1.5.5.7.10.1";
	public static final String MIME_TYPE = "0.4.0.1733.2.1";

	/**
	 * Looked up once by name from the shared type registry; the cast assumes the "Attribute" entry
	 * is a SequenceType. The constructors write Attribute.type because their parameter named type
	 * shadows this field.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("Attribute");
	private Sequence attr;

	public Attribute(String type, byte[] value) throws ASN1Exception
	{
		/*value-> Any*/
		attr = new Sequence(Attribute.type);
		attr.add(new ObjectIdentifier(type));                   //type
		SetOf set = new SetOf(new SetOfType(AnyType.getInstance()));//values
		// The bytes are decoded as an ANY value, so they must hold one complete encoded element. A
		// decoding failure throws ASN1Exception before the set is attached.
		set.add(ASN1Object.decode(value, AnyType.getInstance()));
		attr.add(set);
	}

	public Attribute(String type, ASN1Object value) throws ASN1Exception
	{
		/*value-> Any*/
		attr = new Sequence(Attribute.type);
		attr.add(new ObjectIdentifier(type));               //type
		SetOf set = new SetOf(new SetOfType(AnyType.getInstance()));//values
		set.add(value);
		attr.add(set);
	}

	public Attribute(String type, List<ASN1Object> values) throws ASN1Exception
	{
		/*value-> Any*/
		attr = new Sequence(Attribute.type);
		attr.add(new ObjectIdentifier(type));               //type
		SetOf set = new SetOf(new SetOfType(AnyType.getInstance()));//values
		// Values are added in list order; an empty list leaves the set with no elements.
		for(ASN1Object o : values)
			set.add(o);
		attr.add(set);
	}

	public Attribute(String type, SetOf value)
	{
		// The given SetOf is attached as it is, with no check of its element type, so its contents
		// are entirely up to the caller.
		attr = new Sequence(Attribute.type);//Attribute  ::=  SEQUENCE {
		attr.add(new ObjectIdentifier(type));//	type             ATTRIBUTE.&id,
		attr.add(value);                     //	values    SET SIZE(1..MAX) OF ATTRIBUTE.&Type
	}

	public Attribute(Sequence attr) throws PkiException
	{
		// Rejects a Sequence whose structure does not fit the registered Attribute type, rather
		// than letting the casts in the getters fail later.
		if(Attribute.type.match(attr) == false)
			throw new PkiException("not Attribute");
		this.attr = attr;
	}

	private Attribute (byte[] encode) throws ASN1Exception
	{
		// Decoding against Attribute.type yields the Sequence directly; decode() below is the only
		// way to reach this constructor.
		this.attr = (Sequence)ASN1Object.decode(encode, Attribute.type);
	}

	public static Attribute decode(byte[] encode) throws ASN1Exception
	{
		return new Attribute(encode);
	}

	public static SequenceType getASN1Type()
	{
		return Attribute.type;
	}

	public Sequence getASN1Object()
	{
		return attr;
	}

	public String getType()
	{
		// Element 0 is the identifier, because every constructor adds it first or requires a
		// structure that matches the type.
		return ((ObjectIdentifier)attr.get(0)).getString();
	}

	public ASN1Object getValue(int index)
	{
		// Index 0 is the first value; for an attribute built from a single value it is the only
		// one.
		return ((SetOf)attr.get(1)).get(index);
	}

	public SetOf getValue()
	{
		return (SetOf)attr.get(1);
	}

	public int getValueCount()
	{
		// Counts the values in element 1: the single-value constructors give 1, and the list
		// constructor gives the list length.
		return ((SetOf)attr.get(1)).size();
	}
}
