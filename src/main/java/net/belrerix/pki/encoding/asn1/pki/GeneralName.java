/*
 * Holds one GeneralName as the TaggedValue of its chosen alternative and reads it by tag number.
 * Each typed accessor checks that number against its *_TYPE constant before casting the inner
 * value to the type that alternative carries. Asking for the wrong kind therefore throws a
 * PkiException instead of a ClassCastException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * GeneralName ::= CHOICE { otherName [0], rfc822Name [1], dNSName [2], x400Address [3],
 * directoryName [4], ediPartyName [5], uniformResourceIdentifier [6], iPAddress [7],
 * registeredID [8] }. Every alternative is tagged, so the value is a TaggedValue and its tag
 * number is the type.
 */
public final class GeneralName {

	/**
	 * Each constant equals the context tag number of its alternative, which is what getType
	 * returns.
	 */
	public static final int OTHERNAME_TYPE = 0;
	public static final int RFC822NAME_TYPE = 1;
	public static final int DNSNAME_TYPE = 2;
	public static final int X400ADDRESS_TYPE = 3;
	public static final int DIRECTORYNAME_TYPE = 4;
	public static final int EDIPARTYNAME_TYPE = 5;
	public static final int URI_TYPE = 6;
	public static final int IPADDRESS_TYPE = 7;
	public static final int REGISTEREDID_TYPE = 8;

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("GeneralName");

	private TaggedValue value;

	public GeneralName(TaggedValue value) throws PkiException {
		// A value that is not one of the CHOICE alternatives is refused.
		if (!type.match(value))
			throw new PkiException("not GeneralName");
		this.value = value;
	}

	public static GeneralName NewDirectoryName(X500Name name) throws ASN1Exception {
		// The private constructor skips the match, because the value is built here from the
		// registered directoryName tag type, and TaggedValue itself checks that name fits the
		// inner type.
		GeneralName ret = new GeneralName();
		ret.value = new TaggedValue((TaggedType) ASN1TypeManager.getInstance().get("GeneralName.directoryName"),
				name.getASN1Object());
		return ret;
	}

	private GeneralName() {
	}

	public static ChoiceType getASN1Type() {
		return type;
	}

	public TaggedValue getASN1Object() {
		return value;
	}

	/**
	 * @return 0..8，见 *_TYPE
	 */
	public int getType() {
		return value.getTagNumber();
	}

	public ASN1Object getValue() {
		return value.getInnerValue();
	}

	private String getString(int t) throws PkiException {
		if (getType() != t)
			throw new PkiException("not the name type " + t);
		// rfc822Name, dNSName and uniformResourceIdentifier all hold an IA5String, so this one
		// helper reads all three.
		return ((IA5String) value.getInnerValue()).getString();
	}

	public String getRFC822Name() throws PkiException {
		return getString(RFC822NAME_TYPE);
	}

	public String getDNSName() throws PkiException {
		return getString(DNSNAME_TYPE);
	}

	public String getURI() throws PkiException {
		return getString(URI_TYPE);
	}

	public byte[] getIPAddress() throws PkiException {
		if (getType() != IPADDRESS_TYPE)
			throw new PkiException("not iPAddress");
		return ((OctetString) value.getInnerValue()).getValue();
	}

	public X500Name getDirectoryName() throws PkiException {
		if (getType() != DIRECTORYNAME_TYPE)
			throw new PkiException("not directoryName");
		// The directoryName's inner value is the Name's SequenceOf, which is wrapped as an
		// X500Name.
		return new X500Name((SequenceOf) value.getInnerValue());
	}
}
