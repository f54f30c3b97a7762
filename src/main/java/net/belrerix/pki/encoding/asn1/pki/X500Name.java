/*
 * Models an X.500 distinguished name as an ordered list of RDNs, either built with add or parsed
 * from a DistinguishedName SequenceOf. A parsed name keeps its source sequence, and getASN1Object
 * returns that in preference to rebuilding from the list. Equality compares the encoded bytes of
 * those objects. getLdapName writes the RDNs in reverse order, handing each to
 * RelativeDistinguishedName with an optional attribute-name map. The public constants give
 * attribute type OIDs as dotted-decimal strings.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SetOf;

public final class X500Name
{
	/**
	 * businessCategory
	 */
	public final static String BUSINESSCATEGORY_OID = "2.5.4.15";
	/**
	 * CnName
	 */
	public final static String COMMONNAME_OID = "2.5.4.3";
	/**
	 * countryName名称
	 */
	public final static String COUNTRYNAME_OID = "2.5.4.6";

	/**
	 * DESCRIPTION
	 */
	public final static String DESCRIPTION_OID = "2.5.4.13";

	/**
	 * DESTINATION_INDICATOR
	 */
	public final static String DESTINATION_INDICATOR_OID = "2.5.4.27";

	/**
	 * DISTINGUISHED_NAME
	 */
	public final static String DISTINGUISHED_NAME_OID = "2.5.4.49";
	/**
	 * DMD_NAME
	 */
	public static final String DMDNAME_OID = "2.5.4.54";
	/**
	 * DN QUALIFIER
	 */
	public final static String DNQUALIFIER_OID = "2.5.4.46";
	/**
	 * DOMAIN_COMPONENT
	 */
	public static final String DOMAIN_COMPONENT_OID = "0.9.2342.19200300.100.1.25";
	/**
	 * 邮件地址
	 */
	public final static String EMAILADDRESS_OID = "1.2.840.113549.1.9.1";
	/**
	 * ENHANCED_SEARCHGUIDE
	 */
	public final static String ENHANCED_SEARCHGUIDE_OID = "2.5.4.47";

	/**
	 * FACSIMILE_TELEPHONE_NUMBER
	 */
	public static final String FACSIMILE_TELEPHONE_NUMBER_OID = "2.5.4.23";
	/**
	 * GENERATION QUALIFIER
	 */
	public final static String GENERATION_QUALIFIER_OID = "2.5.4.44";
	/**
	 * GIVEN_NAME
	 */
	public final static String GIVEN_NAME_OID = "2.5.4.42";
	public static final String HOUSE_IDENTIFIER_OID = "2.5.4.51";
	/**
	 * INITIALS
	 */
	public final static String INITIALS_OID = "2.5.4.43";
	/**
	 * INTERNATIONAL_ISDN_NUMBER
	 */
	public final static String INTERNATIONAL_ISDN_NUMBER_OID = "2.5.4.25";
	/**
	 * localityName 名称
	 */
	public final static String LOCALITYNAME_OID = "2.5.4.7";

	public static final String MEMBER_OID = "2.5.4.31";
	/**
	 * NAME
	 */
	public final static String NAME_OID = "2.5.4.41";
	/**
	 * organizationName 名称
	 */
	public final static String ORGANIZATIONNAME_OID = "2.5.4.10";

	/**
	 * organizationUnitName 名称
	 */
	public final static String ORGANIZATIONUNITNAME_OID = "2.5.4.11";
	public static final String OWER_OID = "2.5.4.32";
	/**
	 * PHYSICAL_DELIVER_OFFICE_NAME
	 */
	public static final String PHYSICALDELIVEROFFICENAME_OID = "2.5.4.19";

	/**
	 * POSTAL_ADDRESS
	 */
	public static final String POSTALADDRESS_OID = "2.5.4.16";

	/**
	 * postal Code
	 */
	public final static String POSTALCODE_OID = "2.5.4.17";

	/**
	 * post Office Box
	 */
	public final static String POSTOFFICEBOX_OID = "2.5.4.18";
	/**
	 * PREFFERRED_DELIVERY_METHOD
	 */
	public final static String PREFFERRED_DELIVERY_METHOD_OID = "2.5.4.28";

	/**
	 * PRESENTATION_ADDRESS 名称
	 */
	public final static String PRESENTATION_ADDRESS_OID = "2.5.4.29";
	/**
	 * PROTOCOL_INFORMATION
	 */
	public final static String PROTOCOL_INFORMATION_OID = "2.5.4.48";
	public static final String PSEUDONYM_OID = "2.5.4.65";
	/**
	 * REGISTERED_ADDRESS
	 */
	public final static String REGISTERED_ADDRESS_OID = "2.5.4.26";
	/**
	 * ROLE_OCCUPANT
	 */
	public final static String ROLE_OCCUPANT_OID = "2.5.4.33";
	/**
	 * SEARCH_GUIDE
	 */
	public final static String SEARCHGUIDE_OID = "2.5.4.14";

	/**
	 * SEE_ALSO
	 */
	public final static String SEEALSO_OID = "2.5.4.34";

	/**
	 * serialNumber 名称
	 */
	public final static String SERIALNUMBER_OID = "2.5.4.5";

	/**
	 * stateOrProvinceName 名称
	 */
	public final static String STATEORPROVINCENAME_OID = "2.5.4.8";

	/**
	 * streetAddress 名称
	 */
	public final static String STREETADDRESS_OID = "2.5.4.9";

	/**
	 * SUPPORTED_APPLICATION_CONTEXT
	 */
	public final static String SUPPORTED_APPLICATION_CONTEXT_OID = "2.5.4.30";
	/**
	 * SURENAME 名称
	 */
	public final static String SURNAME_OID = "2.5.4.4";

	/**
	 * TELEPHONE_NUMBER
	 */
	public final static String TELEPHONE_NUMBER_OID = "2.5.4.20";

	/**
	 * TELEX_NUMBER
	 */
	public final static String TELEX_NUMBER_OID = "2.5.4.21";

	/**
	 * title 名称
	 */
	public final static String TITLE_OID = "2.5.4.12";
	/**
	 * UNIQUE_IDENTIFIER
	 */
	public final static String UNIQUE_IDENTIFIER_OID = "2.5.4.45";

	public static final String UNIQUE_MEMBER_OID = "2.5.4.50";
	/**
	 * USER_ID
	 */
	public static final String USERID_OID = "0.9.2342.19200300.100.1.1";
	/**
	 * UUID PAIR
	 */
	public static final String UUIDPAIR_OID = "2.5.4.76";
	/**
	 * X121_ADDRESS
	 */
	public static final String X121ADDRESS_OID = "2.5.4.24";
	// RDN是一个集合
	// RelativeDistinguishedName ::= SET SIZE (1..MAX) OF AttributeTypeAndValue
	// AttributeTypeAndValue ::= SEQUENCE {
	// type OBJECT IDENTIFIER,
	// value DirectoryString
	// }
	// -- DirectoryString ::= CHOICE {
	// teletexString TeletexString (SIZE (1..MAX)),
	// printableString PrintableString (SIZE (1..MAX)),
	// universalString UniversalString (SIZE (1..MAX)),
	// utf8String UTF8String (SIZE (1..MAX)),
	// bmpString BMPString (SIZE (1..MAX)) }
	private static final SequenceOfType dnType = (SequenceOfType) ASN1TypeManager
			.getInstance().get("DistinguishedName");
	/**
	 * RDNs in encoded order, index 0 first; add appends to the end.
	 */
	private ArrayList<RelativeDistinguishedName> list = new ArrayList<RelativeDistinguishedName>();
	/**
	 * Set only by the SequenceOf constructor; while it is non-null, getASN1Object returns it and
	 * does not read the list.
	 */
	private SequenceOf name;
	/**
	 * Starts with no RDNs, so its encoding is an empty SequenceOf and its LDAP name is the empty
	 * string.
	 */
	public X500Name()
	{
		
	}
	public X500Name(SequenceOf seq) throws PkiException
	{
		// The type match runs before the loop, which casts each element to SetOf and wraps it as
		// one RDN.
		if (!dnType.match(seq))
		{
			throw new PkiException("not X500Name");
		}
		int n = seq.size();
		for (int i = 0; i < n; ++i)
		{
			ASN1Object obj = seq.get(i);
			SetOf rdn = (SetOf) obj;
			this.add(new RelativeDistinguishedName(rdn));
		}
		// Kept so that encoding reproduces the input sequence rather than a rebuilt one.
		this.name = seq;
	}
	public static X500Name decode(byte[] encoded) throws PkiException
	{
		// The decoded sequence still goes through the constructor so that the RDN list gets
		// filled.
		SequenceOf seq = (SequenceOf) ASN1Object.decode(encoded, dnType);
		return new X500Name(seq);
	}
	public static SequenceOfType getASN1Type()
	{
		return dnType;
	}
	// 从最后一个RDN到第一个依次拼接,以逗号分隔
	private void getLdapName(StringBuilder builder, Map<String, String> l2ttmap)
			throws ASN1Exception
	{
		int n = this.size();
		// With no RDNs nothing is appended, and the builder is left unchanged.
		if (n == 0)
		{
			return;
		}
		// Example: three RDNs give rdn2, ",", rdn1, ",", rdn0; index 0 is written after the loop,
		// so there is no trailing comma.
		int i = n - 1;
		for (; i >= 1; --i)
		{
			RelativeDistinguishedName rdn = this.get(i);
			rdn.getLdapName(builder, l2ttmap);
			builder.append(",");
		}
		RelativeDistinguishedName rdn = this.get(0);
		rdn.getLdapName(builder, l2ttmap);
	}
	/**
	 * 添加信息
	 * @param value
	 */
	public void add(RelativeDistinguishedName value)
	{
		this.list.add(value);
	}
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof X500Name))
		{
			return false;
		}
		try
		{
			// Two names are equal when their ASN.1 objects encode to identical bytes; an encoding
			// failure on either side counts as not equal.
			return Arrays.equals(this.getASN1Object().encode(),
					((X500Name) other).getASN1Object().encode());
		} catch (PkiException e)
		{
			return false;
		}
	}
	public RelativeDistinguishedName get(int index)
	{
		// An index outside 0 to size minus 1 throws IndexOutOfBoundsException from ArrayList.
		return this.list.get(index);
	}
	public SequenceOf getASN1Object() throws ASN1Exception
	{
		if (this.name != null)
		{
			return name;
		}
		// With no cached sequence, a new SequenceOf is built from the list on every call and is
		// not stored back into name.
		SequenceOf seq = new SequenceOf(dnType);
		int n = this.size();
		for (int i = 0; i < n; ++i)
		{
			seq.add(this.get(i).getASN1Object());
		}
		return seq;

	}
	/**
	 * 获取LDAP格式支持的名称
	 * @throws ASN1Exception
	 */
	public String getLdapName() throws ASN1Exception
	{
		// Uses no attribute-name map.
		return getLdapName(null);
	}
	
	public String getLdapName(Map<String, String> map) throws ASN1Exception
	{
		// Each call uses a fresh builder, so repeated calls return independent strings.
		StringBuilder builder = new StringBuilder();
		
		getLdapName(builder, map);
		return builder.toString();
	}

	public int size()
	{
		return this.list.size();
	}
}
