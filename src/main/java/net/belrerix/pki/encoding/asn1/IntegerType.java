/*
 * Provides the single shared type for UNIVERSAL 2 INTEGER, which accepts only primitive,
 * definite-length encodings. Decoding wraps the content bytes in an Integer, and encoding writes
 * that object's stored bytes without change. Matching checks the tag, the form and non-empty
 * content, and leaves the content bytes unparsed.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IntegerType extends ASN1Type {
	private static final IntegerType value=new IntegerType();
	
	private IntegerType(){}
	
	public static IntegerType getInstance(){
		return value;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content_data) throws ASN1Exception {
		if(isConstructed){
			throw new ASN1Exception("integer must be primitive");
		}
		// The Integer constructor rejects empty content.
		return new Integer(content_data);
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream in, ASN1Object.LongOutputParam readBytes) throws ASN1Exception {
		// Throws instead of reading from the stream, since INTEGER has no indefinite form here.
		throw new ASN1Exception("integer does not support indefinite form length");
	}

	@Override
	protected void encodeContent(OutputStream out, ASN1Object o) throws IOException {
		// The stored bytes are written as they are, so a decoded non-minimal form is encoded back
		// the same way.
		out.write(((Integer)o).getContentEncode());
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof IntegerType) return true;
		else return false;
	}

	@Override
	public boolean match(ASN1Object o) {
		return o instanceof Integer;
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		if(isConstructed) return false;
		else return true;
	}

	@Override
	protected boolean matchContent(boolean isConstructed, boolean allowIndefiniteFormLength, InputStream in, long length) throws IOException {
		if(isConstructed) return false;
		//number>=1
		if(length==0)return false;
		return skipContent(in,length);
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream in, ASN1Object.LongOutputParam readBytes) {
		//不支持Indefinite Form Length编码
		return false;
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		if(isIndefiniteFormLength)return false;
		else return true;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		return tagClass==ASN1Object.Universal && !isConstructed && tagNumber==2;//UNIVERSAL 0, INTEGER 2
	}
}
