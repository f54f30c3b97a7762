/*
 * Provides the single shared type for UNIVERSAL 5 NULL. It accepts only primitive, definite-length
 * encodings with zero content bytes. Decoding returns the shared Null instance, and encoding
 * writes no content bytes. Matching checks the tag and the length without reading from the stream.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN1类型  Null
 */
public final class NullType extends ASN1Type {
	private static final NullType value=new NullType();
	
	private NullType(){}
	
	public static NullType getInstance(){
		return value;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content_data) throws ASN1Exception {
		if(isConstructed){
			throw new ASN1Exception("null must be primitive");
		}
		// Any content byte is rejected. For example, a length of 1 fails even if that byte is
		// zero.
		if(content_data.length!=0) throw new ASN1Exception("the length of null contents octets must be 0");
		// The shared instance is returned, so every decoded Null carries NullType.
		return Null.getInstance();
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream in, ASN1Object.LongOutputParam readBytes) throws ASN1Exception {
		throw new ASN1Exception("null does not support indefinite form length");
	}

	@Override
	protected void encodeContent(OutputStream out, ASN1Object o) {
		//do nothing
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof NullType) return true;
		else return false;
	}

	@Override
	public boolean match(ASN1Object o) {
		// Any Null matches, including one built with a different type.
		return o instanceof Null;
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		if(isConstructed) return false;
		else return true;
	}

	@Override
	protected boolean matchContent(boolean isConstructed, boolean allowIndefiniteFormLength, InputStream in, long length) {
		if(isConstructed) return false;
		// Nothing is read because the content must be empty. Any positive length fails.
		return (length==0);//number=0
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream in, ASN1Object.LongOutputParam readBytes) {
		//不支持Indefinite Form Length编码
		return false;
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		if(isIndefiniteFormLength) return false;
		else return true;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		return tagClass==ASN1Object.Universal && !isConstructed && tagNumber==5;//UNIVERSAL 0, NULL 5
	}
}
