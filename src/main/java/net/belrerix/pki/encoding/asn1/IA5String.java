/*
 * Holds an ASN.1 IA5String (universal tag 22) as both a Java String and one byte per character.
 * Both constructors go through init, which rejects any character above 0x7F. As a result, getValue
 * always holds 7-bit ASCII, and getString returns the text it came from.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.UnsupportedEncodingException;

public final class IA5String extends ASN1Object {
	private byte[] value;
	private String str;
	private ASN1Type type;
	public IA5String(String value) throws ASN1Exception {
		init(value, IA5StringType.getInstance());
	}
	IA5String(byte[] value) throws ASN1Exception {
		try {
			// Bytes are decoded as UTF-8 first; any byte above 0x7F yields a non-ASCII character,
			// which init then rejects.
			init(new String(value, "UTF-8"), IA5StringType.getInstance());
		} catch (UnsupportedEncodingException e) {
			throw new ASN1Exception("bad IA5String");
		}
	}
	private void init(String value, ASN1Type type) throws ASN1Exception {
		this.str = value;
		char[] chars = value.toCharArray();
		
		this.value = new byte[chars.length];		
		for (int i = 0; i < chars.length; i++) {
			if (!isIA5Char(chars[i])) {
				throw new ASN1Exception("bad IA5String");
			}
			// The narrowing cast keeps the character exactly, since it has already been checked to
			// lie within 0 to 0x7F.
			this.value[i] = (byte)chars[i];
		}
		this.type = type;
	}
	private static boolean isIA5Char(char ch) {
		return ch >= 0 && ch <= 0x7f;
	}
	/**
	 * Equality uses the byte array, which maps one to one onto the string.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof IA5String)) {
			return false;
		}
		IA5String v = (IA5String)obj;
		{
			int l = value.length;
			byte[] o = v.getValue();
			if ((l != o.length)) {
				return false;
			}
			for (int i = 0; i < l; i++) {
				if (o[i] != value[i]) {
					return false;
				}
			}
		}
		return true;		
	}
	public int hashCode() {
		return java.util.Arrays.hashCode(value);
	}
	public ASN1Type getASN1Type() {
		return type;
	}
	public long getContentLength() {
		return value.length;
	}
	/**
	 * 返回编码所代表的字符串
	 * @return java.lang.String
	 * @throws net.belrerix.pki.encoding.asn1.ASN1Exception
	 */
	public String getString() throws ASN1Exception {
		if (str == null) {
			throw new ASN1Exception("bad IA5String");
		}
		return str;
	}
	public int getTagClass() {
		return Universal;
	}
	public int getTagNumber() {
		return 22;
	}
	public byte[] getValue() {
		return value;
	}
	public boolean isConstructed() {
		return false;
	}
	public boolean isIndefiniteFormLength() {
		return false;
	}
}
