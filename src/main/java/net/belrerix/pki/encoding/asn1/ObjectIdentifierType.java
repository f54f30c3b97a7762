/*
 * Singleton ASN1Type for object identifiers that accepts only universal tag 6 in primitive,
 * definite-length form. It hands content bytes to ObjectIdentifier for both decoding and encoding.
 * Matching reads the content from the stream and trial-decodes it.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN1 ObjectIdentifierType
 *
 */
public final class ObjectIdentifierType extends ASN1Type {
	
	private static final ObjectIdentifierType value = new ObjectIdentifierType();
	
	private ObjectIdentifierType(){}
	
	public static ObjectIdentifierType getInstance(){
		return value;
	}
	
	@Override
	protected ASN1Object decodeContent(boolean constructed, byte[] value)
			throws ASN1Exception {
		if(constructed){
			throw new ASN1Exception("ObjectIdentifier must be primitive");
		}
		return new ObjectIdentifier(value);
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream in,
			ASN1Object.LongOutputParam contentLength) throws ASN1Exception {
		//impossible here only for primitive content
		throw new ASN1Exception("ObjectIdentifier does not support indefinite form length");
	}

	@Override
	protected void encodeContent(OutputStream out, ASN1Object value)
			throws IOException {
		// Only the precomputed content octets are written here.
		out.write(((ObjectIdentifier) value).getValue());

	}

	/**
	 * Every instance compares equal, in line with the single shared instance.
	 */
	public boolean equals(Object o){
		if(!(o instanceof ObjectIdentifierType)){
			return false;
		}
		return true;
	}
	
	@Override
	public boolean match(ASN1Object value) {
		if(value instanceof ObjectIdentifier){
			return true;
		}
		else{
			return false;
		}
	}

	@Override
	protected boolean matchConstructed(boolean constructed) {
		return !constructed;
	}

	@Override
	protected boolean matchContent(boolean constructed, boolean allowIndefiniteLengthForm,
			InputStream in, long contentLength) throws IOException {
		//impossible here only for primitive content
		if(constructed){
			return false;
		}
		// Empty content is refused before any read. The Integer.MAX_VALUE cap keeps the int casts
		// in readContent, and the array it builds, in range.
		if(contentLength==0){
			return false;
		}
		//limit the length 
		if(contentLength>java.lang.Integer.MAX_VALUE){
			return false;
		}
		try{
			byte content[] = readContent(in, contentLength);
			// The object is built only to validate the bytes; any decoding error means no match.
			new ObjectIdentifier(content);
		}catch (ASN1Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Reads in pieces of at most 4096 bytes, so memory grows with the bytes actually read rather
	 * than with the declared length. For example, 5000 bytes are read as 4096 into chunk, then 904
	 * into a fresh array sized to fit, so readFull always gets an array of exactly n bytes.
	 */
	private static byte[] readContent(InputStream in, long contentLength)
			throws IOException, ASN1Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		long remaining = contentLength;
		byte[] chunk = new byte[(int) Math.min(remaining, 4096)];
		while (remaining > 0) {
			int n = (int) Math.min(remaining, chunk.length);
			byte[] part = (n == chunk.length) ? chunk : new byte[n];
			ASN1Object.readFull(in, part);
			baos.write(part, 0, n);
			remaining -= n;
		}
		return baos.toByteArray();
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteLengthForm,
			InputStream in, ASN1Object.LongOutputParam contentLength) {
		//impossible here only for primitive content
		return false;
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return !isIndefiniteFormLength;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean constructed, int tagNumber) {
		return tagClass==ASN1Object.Universal 
					&& !constructed
					&& tagNumber==6;
	}

}
