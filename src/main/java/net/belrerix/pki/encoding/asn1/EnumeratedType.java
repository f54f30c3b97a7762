/*
 * Singleton codec for ENUMERATED. Matching accepts only a universal, primitive, definite-length
 * element numbered 10 with non-empty content. Decoding builds an Enumerated from the raw content
 * bytes, and encoding writes the object's stored bytes. Indefinite-length input is refused by both
 * matching and decoding.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EnumeratedType extends ASN1Type {
    private final static EnumeratedType value = new EnumeratedType();
    private EnumeratedType() {
    }
    public static EnumeratedType getInstance() {
    	return value;
    }
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		if (isConstructed) {
			throw new ASN1Exception("enumerated must be primitive");
		}
		return new Enumerated(content);
	}
	protected ASN1Object decodeIndefiniteFormContent(InputStream in, ASN1Object.LongOutputParam readLen) throws ASN1Exception {
		throw new ASN1Exception("enumerated does not support indefinite form length");
	}
	protected void encodeContent(OutputStream out, ASN1Object obj) throws IOException {
		// The cast expects an Enumerated, as match would confirm; any other object throws
		// ClassCastException.
		Enumerated c = (Enumerated)obj;
		out.write(c.getEncode());
	}	
	public boolean equals(Object obj) {
		return (obj instanceof EnumeratedType);
	}
	public boolean match(ASN1Object obj) {
		return (obj instanceof Enumerated);
	}
	protected boolean matchConstructed(boolean isConstructed) {
		return !isConstructed;
	}
	protected boolean matchContent(boolean isConstructed,
								boolean allowIndefiniteFormLength,
								InputStream in,
								long contentLength
								)
	             throws IOException              
	{
		if (isConstructed) {
			return false;
		} else {
			// Empty content cannot be an ENUMERATED, which agrees with the zero-length check in
			// the Enumerated byte constructor.
			if (contentLength == 0) {
				return false;
			}
			// The content is skipped rather than parsed, so any non-empty byte run matches; a
			// false from skipContent ends the match.
			if (!skipContent(in, contentLength)) {
				return false;
			}
		}
		return true;
	}
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength,
											   InputStream in, ASN1Object.LongOutputParam readLen) 
	{
		return false;
	}
	protected boolean matchLengthForm(boolean isIndefiniteForm) {
		return !isIndefiniteForm;
	}
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		return tagClass == ASN1Object.Universal && !isConstructed && (tagNumber == 10);
	}
}
