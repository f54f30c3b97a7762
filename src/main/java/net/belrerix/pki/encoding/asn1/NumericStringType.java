/*
 * Provides the single shared type for UNIVERSAL 18 NumericString. Primitive content goes straight
 * to the NumericString constructor. Constructed and indefinite-length content is first joined by
 * OctetStringType helpers, and the constructor then checks every character. Encoding writes the
 * stored character bytes. Matching accepts either constructed flag and both length forms, and
 * checks characters itself only for short primitive content.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN1类型  NumericString <br/>
 * 只允许数字字符以及空格。<br/>
 */
public final class NumericStringType extends ASN1Type {

	private static final NumericStringType value=new NumericStringType();
	
	private NumericStringType(){}
	
	public static NumericStringType getInstance(){
		return value;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content_data) throws ASN1Exception {
		if(!isConstructed){
			return new NumericString(content_data);
		}
		// Segments are joined first so that the character check covers the whole string.
		return new NumericString(OctetStringType.decodeConstructedContent(content_data));
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream in, ASN1Object.LongOutputParam readBytes) throws IOException, ASN1Exception {
		// The segments up to end-of-contents are gathered by the OctetStringType helper, which
		// receives readBytes.
		return new NumericString(OctetStringType.decodeIndefiniteLengthFormContent(in, readBytes) );
	}

	@Override
	protected void encodeContent(OutputStream out, ASN1Object o) throws IOException {
		out.write(((NumericString)o).getValue());
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof NumericStringType) return true;
		else return false;
	}

	@Override
	public boolean match(ASN1Object o) {
		return o instanceof NumericString;
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		return true;
	}

	@Override
	protected boolean matchContent(boolean isConstructed, boolean allowIndefiniteFormLength, InputStream in, long length) throws IOException {
		if(!isConstructed && length > 0 && length < 64){
			// Primitive content of 1 to 63 bytes is read and checked. For example, 5 bytes "12 34"
			// match and "12-34" does not. Other cases go to OctetStringType.internalMatchContent.
			byte[] buf=new byte[(int)length];
			try {
				ASN1Object.readFull(in, buf);
				new NumericString(buf);
				return true;
			} catch (ASN1Exception e) {
				return false;
			}
		}
		
		// The fresh LongOutputParam collects a byte count that nothing reads afterwards.
		return OctetStringType.internalMatchContent(isConstructed, allowIndefiniteFormLength, in, length, new ASN1Object.LongOutputParam());
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream in, ASN1Object.LongOutputParam readBytes) throws IOException {
		return OctetStringType.internalMatchIndefiniteFormContent(allowIndefiniteFormLength, in, readBytes, new ASN1Object.LongOutputParam());
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
        // 支持Indefinite Form Length编码
		return true;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		// Tag number 18 matches with either constructed flag.
		return tagClass==ASN1Object.Universal && tagNumber==18;// UNIVERSAL 0, 18 NumericString
	}

}
