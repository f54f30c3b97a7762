/*
 * Singleton ASN1Type for PrintableString on universal tag 19 that accepts primitive, constructed
 * and indefinite-length forms. Constructed and indefinite bodies go through OctetStringType's
 * static helpers, so their segments must be tag-4 octet strings, whose values are concatenated
 * before the PrintableString is built. Decoding does not check the character set; disallowed
 * characters are rejected only when the text is read.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN1 PrintableString type
 *
 */
public final class PrintableStringType extends ASN1Type {
	
	private static final PrintableStringType value = new PrintableStringType();
	
	private PrintableStringType(){}
	
	public static PrintableStringType getInstance(){
		return value;
	}
	
	@Override
	protected ASN1Object decodeContent(boolean constructed, byte[] value)
			throws ASN1Exception {
		// Primitive content is wrapped as it is.
		if(!constructed){
			return new PrintableString(value);
		}
		else{
			byte[] content = OctetStringType.decodeConstructedContent(value);
			return new PrintableString(content);
		}
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream in,
			ASN1Object.LongOutputParam contentLength) throws IOException, ASN1Exception {
		byte[] content = OctetStringType.decodeIndefiniteLengthFormContent(in, contentLength);
		return new PrintableString(content);
	}

	@Override
	protected void encodeContent(OutputStream out, ASN1Object value)
			throws IOException {
		out.write(((PrintableString) value).getValue());
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof PrintableStringType){
			return true;
		}
		else{
			return false;
		}
	}

	@Override
	public boolean match(ASN1Object value) {
		if(value instanceof PrintableString){
			return true;
		}
		else{
			return false;
		}
	}

	@Override
	protected boolean matchConstructed(boolean constructed) {
		return true;
	}

	@Override
	protected boolean matchContent(boolean constructed,
			boolean allowIndefiniteLengthForm, InputStream in, long contentLength)
			throws IOException {
		return OctetStringType.internalMatchContent(constructed, allowIndefiniteLengthForm, in, contentLength, new ASN1Object.LongOutputParam());
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteLengthForm,
			InputStream in, ASN1Object.LongOutputParam contentLength) throws IOException {
		// As in OctetStringType, the caller's contentLength receives the encoded size of the
		// nested segments and marker, not the payload size.
		return OctetStringType.internalMatchIndefiniteFormContent(allowIndefiniteLengthForm, in, contentLength, new ASN1Object.LongOutputParam());
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean constructed, int tagNumber) {
		// Constructed encodings are accepted too, so only class and number are compared.
		if(tagClass == ASN1Object.Universal
				&& tagNumber==19){
			return true;
		}
		else{
			return false;
		}
	}

}
