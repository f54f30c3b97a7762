/*
 * Wraps an AttributeTypeAndValue SEQUENCE of one object identifier and one value, and renders it
 * in LDAP distinguished-name syntax. The package-private getLdapName(StringBuilder, Map) does the
 * work. It first names the identifier, using a caller map or a fixed table of common short names.
 * It then either escapes the text from getStringValue(), or writes '#' and the hex of the value's
 * encoding when the identifier has no name or the value is not a supported string type. The
 * builder form lets callers append several pairs into one buffer.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Map;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BMPString;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.NumericString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.PrintableString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TeletexString;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.UniversalString;
import net.belrerix.pki.encoding.asn1.Unknown;
import net.belrerix.pki.encoding.asn1.VisibleString;

/**这里AttributeTypeAndValue的value类型有限制,见getStringValue()*/
public final class AttributeTypeAndValue
{
	/**
	 * Resolved once from the type registry, in the same way as the other wrappers in this package.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("AttributeTypeAndValue");
	private Sequence attr;

	public AttributeTypeAndValue(String type, ASN1Object value)
	{
		attr = new Sequence(AttributeTypeAndValue.type);
		attr.add(new ObjectIdentifier(type));               //type
		attr.add(value);                                    //value
	}

	public AttributeTypeAndValue(Sequence attr) throws PkiException
	{
		if(AttributeTypeAndValue.type.match(attr) == false)
			throw new PkiException("not AttributeTypeAndValue");
		this.attr = attr;
	}

	private AttributeTypeAndValue(byte[] encode) throws ASN1Exception
	{
		this.attr = (Sequence)ASN1Object.decode(encode, AttributeTypeAndValue.type);
	}

	public static AttributeTypeAndValue decode(byte[] encode) throws ASN1Exception
	{
		return new AttributeTypeAndValue(encode);
	}

	public static SequenceType getASN1Type()
	{
		return AttributeTypeAndValue.type;
	}

	/**
	 * Escapes one value for an LDAP name. A leading '#' becomes \#, the characters " + , ; < = >
	 * and backslash get a backslash prefix, a leading or trailing space becomes "\ ", and a NUL
	 * char becomes \00. For example, "#a, b " is written as \#a\, b\ with the final space escaped.
	 */
	private void getLdapAttrValue(StringBuilder ldapName, String value)
	{
		char[] srcData = value.toCharArray();
		char c;
		String str;
		int dataLen = srcData.length;
		for(int i = 0; i < dataLen; i++)
		{
			if(srcData[i] == '#' && i == 0)
			{
				str = "\\#";
				ldapName.append(str);
				continue;
			}
			else
			{
				if(srcData[i] == '"'
					|| srcData[i] == '+'
					|| srcData[i] == ','
					|| srcData[i] == ';'
					|| srcData[i] == '<'
					|| srcData[i] == '='
					|| srcData[i] == '>'
					|| srcData[i] == '\\')
				{
					ldapName.append("\\");
					c = srcData[i];
					ldapName.append(c);
					continue;
				}
				else if((srcData[i] == ' ' && i == dataLen - 1) ||
					(srcData[i] == ' ' && i == 0))
				{
					str = "\\ ";
					ldapName.append(str);
					continue;
				}
				else if(srcData[i] == 0)
				{
					str = "\\00";
					ldapName.append(str);
					continue;
				}
				else
				{
					c = srcData[i];
					ldapName.append(c);
				}
			}
		}
	}

	private String getLdapOidName(Map<String,String> names, String id)
	{
		// A caller-supplied mapping is checked before the built-in table, so it can rename or add
		// identifiers; a null map or a missing key falls through to the table.
		if(names != null)
		{
			String s = names.get(id);
			if(s != null)
				return s;
		}

		if(id.equals("2.5.4.6"))
			return "C";
		else if(id.equals("2.5.4.8"))
			return "ST";
		else if(id.equals("2.5.4.7"))
			return "L";
		else if(id.equals("2.5.4.10"))
			return "O";
		else if(id.equals("2.5.4.11"))
			return "OU";
		else if(id.equals("2.5.4.3"))
			return "CN";
		else if(id.equals("2.5.4.9"))
			return "STREET";
		else if(id.equals("0.9.2342.19200300.100.1.25"))
			return "DC";
		else if(id.equals("0.9.2342.19200300.100.1.1"))
			return "UID";
		else if(id.equals("1.2.840.113549.1.9.1"))
			return "E";

		// Null tells getLdapName to write the dotted identifier with a hex-encoded value.
		return null;
	}

	public Sequence getASN1Object()
	{
		return attr;
	}

	/**返回 ldap 格式的Attribute(不使用标签)*/
	public String getLdapName() throws ASN1Exception
	{
		return getLdapName(null);
	}

	/**返回 ldap 格式的Attribute(不使用标签)
	 * @param names 映射 oid 到名称, key oid, value 名称*/
	public String getLdapName(Map<String, String> names) throws ASN1Exception
	{
		StringBuilder sb = new StringBuilder();
		getLdapName(sb, names);
		return sb.toString();
	}

	void getLdapName(StringBuilder ldapName, Map<String, String> names) throws ASN1Exception
	{
		String oid = this.getType();
		String attr = getLdapOidName(names, oid);

		// Unnamed identifiers always get the '#'+hex value form, even when the value is a string
		// type.
		if(attr == null)
		{
			ldapName.append(oid);
			ldapName.append("=");
			byte[] encode = this.getValue().encode();
			ldapName.append("#");
			ldapName.append(Hex.encode(true, encode));
			return;
		}

		ldapName.append(attr);
		ldapName.append("=");

		String s;
		try
		{
			s = this.getStringValue();
		}
		catch(Exception e)
		{
			byte[] encode = this.getValue().encode();
			ldapName.append("#");
			ldapName.append(Hex.encode(true, encode));
			return;
		}

		getLdapAttrValue(ldapName, s);
	}

	/**根据各个类型返回正确字符串*/
	public String getStringValue() throws PkiException
	{
		ASN1Object obj = this.getValue();

		// An Unknown wrapper is converted to its basic ASN.1 object first, so the instanceof chain
		// below can recognise the concrete string class.
		if(obj instanceof Unknown)
			obj = ((Unknown)obj).toBasicASN1Object();

		if(obj instanceof BMPString)
		{
			return ((BMPString)obj).getString();
		}
		else if(obj instanceof IA5String)
		{
			return ((IA5String)obj).getString();
		}
		else if(obj instanceof NumericString)
		{
			return ((NumericString)obj).getString();
		}
		else if(obj instanceof PrintableString)
		{
			return ((PrintableString)obj).getString();
		}
		else if(obj instanceof UniversalString)
		{
			return ((UniversalString)obj).getString();
		}
		else if(obj instanceof UTF8String)
		{
			return ((UTF8String)obj).getString();
		}
		else if(obj instanceof VisibleString)
		{
			return ((VisibleString)obj).getString();
		}
		else if(obj instanceof TeletexString)
		{
			// Teletex bytes are accepted only as 7-bit ASCII and map one byte to one char. Bytes
			// 0x80 and above are negative as Java bytes and are rejected.
			byte[] data = ((TeletexString)obj).getValue();
			char[] cc = new char[data.length];
			for(int i = 0; i < data.length; i++)
			{
				if(data[i] < 0 || data[i] > 127)
				{
					throw new PkiException("unsupport t61string,not ascii");
				}

				cc[i] = (char) data[i];
			}
			return new String(cc);
		}
		else
		{
			// Any other value type, for example an integer, is an error here, which makes
			// getLdapName switch to hex.
			throw new PkiException("not string type");
		}
	}

	/**获得属性的oid*/
	public String getType()
	{
		return ((ObjectIdentifier)attr.get(0)).getString();
	}

	/**值不是一定是字符串类型*/
	public ASN1Object getValue()
	{
		return attr.get(1);
	}
}
