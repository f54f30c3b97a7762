/*
 * Provides the single shared ASN.1 type for UNIVERSAL tag 22 (IA5String). It decodes primitive,
 * constructed and indefinite-length encodings into IA5String objects, and uses the OctetStringType
 * helpers to join segmented content first. Encoding writes the stored value bytes back unchanged.
 * Matching checks the tag number, accepts either constructed flag and either length form, and
 * fully checks only short primitive content.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN1类型   IA5String
 */
public final class IA5StringType extends ASN1Type {
	private static final IA5StringType value=new IA5StringType();
	
	private IA5StringType(){}
	
	public static IA5StringType getInstance(){
		return value;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content_data) throws ASN1Exception {
		if(!isConstructed){
			return new IA5String(content_data);
		}
		// A constructed encoding holds segments. They are joined into one byte array before
		// IA5String checks them.
		return new IA5String(OctetStringType.decodeConstructedContent(content_data));
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream in, ASN1Object.LongOutputParam readBytes) throws IOException, ASN1Exception {
		return new IA5String(OctetStringType.decodeIndefiniteLengthFormContent(in, readBytes) );
	}

	@Override
	protected void encodeContent(OutputStream out, ASN1Object o) throws IOException {
		out.write(((IA5String)o).getValue());
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof IA5StringType) return true;
		else return false;
	}

	@Override
	public boolean match(ASN1Object o) {
		return o instanceof IA5String;
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		return true;
	}

	@Override
	protected boolean matchContent(boolean isConstructed, boolean allowIndefiniteFormLength, InputStream in, long length) throws IOException {
		//IA5String primitive支持长度小于64-byte优化处理
		if(!isConstructed && length > 0 && length < 64){
			// Primitive content of 1 to 63 bytes is read in full and passed to the IA5String
			// constructor. An ASN1Exception from that constructor turns into a false result. Any
			// other case goes to OctetStringType.internalMatchContent.
			byte[] buf=new byte[(int)length];
			try {
				ASN1Object.readFull(in, buf);
				new IA5String(buf);
				return true;
			} catch (ASN1Exception e) {
				return false;
			}
		}
		// The fresh LongOutputParam receives a byte count that nothing reads afterwards.
		return OctetStringType.internalMatchContent(isConstructed, allowIndefiniteFormLength, in, length, new ASN1Object.LongOutputParam());
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream in, ASN1Object.LongOutputParam readBytes) throws IOException {
		return OctetStringType.internalMatchIndefiniteFormContent(allowIndefiniteFormLength, in, readBytes, new ASN1Object.LongOutputParam());
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		// Tag number 22 matches with either constructed flag, which is how segmented encodings
		// reach decodeContent.
		return tagClass==ASN1Object.Universal && tagNumber==22;//UNIVERSAL 0, IA5String 22
	}
}
