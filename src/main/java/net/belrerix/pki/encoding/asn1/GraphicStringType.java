/*
 * Singleton codec for GraphicString under universal tag 25, with the same flow as the
 * GeneralString codec. Both forms and both length styles match, and primitive content is wrapped
 * as is. Constructed or indefinite content is first reduced to a byte array by OctetStringType
 * helpers.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class GraphicStringType extends ASN1Type {
    private final static GraphicStringType value = new GraphicStringType();
    private GraphicStringType() {
    }
    public static GraphicStringType getInstance() {
    	return value;
    }
    protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
    	if (!isConstructed) {
    		return new GraphicString(content);
    	}
    	// Constructed content is handed whole to OctetStringType.decodeConstructedContent, and its
    	// result becomes the value.
    	return new GraphicString(OctetStringType.decodeConstructedContent(content));
    }
    protected ASN1Object decodeIndefiniteFormContent(InputStream in, ASN1Object.LongOutputParam readLen) throws IOException, ASN1Exception
    {
		return new GraphicString(OctetStringType.decodeIndefiniteLengthFormContent(in, readLen));
    }
	protected void encodeContent(OutputStream out, ASN1Object obj) throws IOException {
		GraphicString c = (GraphicString)obj;
		// Writes the stored bytes unchanged, whatever form they were decoded from.
		out.write(c.getValue());
	}    
	public boolean equals(Object obj) {
		return (obj instanceof GraphicStringType);
	}
	public boolean match(ASN1Object obj) {
		return (obj instanceof GraphicString);
	}
    protected boolean matchConstructed(boolean isConstructed) {
    	return true;
    }
    protected boolean matchContent(boolean isConstructed,
                                boolean allowIndefiniteFormLength,
    		                    InputStream in,
		                        long contentLength                 
    		    		)
    throws IOException
    {
		// The helper's length output is not used, so a throwaway LongOutputParam is passed; unlike
		// GeneralizedTimeType, there is no minimum length.
		return OctetStringType.internalMatchContent(isConstructed, allowIndefiniteFormLength, in, contentLength, new ASN1Object.LongOutputParam());
	}
    protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream in, 
    		              ASN1Object.LongOutputParam readLen) throws IOException
    {
		return OctetStringType.internalMatchIndefiniteFormContent(allowIndefiniteFormLength, in, readLen, new ASN1Object.LongOutputParam());
	}
    protected boolean matchLengthForm(boolean isIndefiniteForm) {
    	return true;
    }
    protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
    	// Primitive and constructed forms both pass; only the class and the number are checked.
    	return tagClass == ASN1Object.Universal && tagNumber == 25;
    }
}
