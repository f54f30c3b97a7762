/*
 * Singleton codec for GeneralizedTime that accepts universal tag 24 in primitive or constructed
 * form and in either length form. Constructed and indefinite-length content are reduced to a byte
 * array by OctetStringType helpers, and the GeneralizedTime byte constructor then parses that
 * array. Unlike the plain string codecs, matching also requires at least 14 content bytes.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class GeneralizedTimeType extends ASN1Type {
    private final static GeneralizedTimeType value = new GeneralizedTimeType();
    private GeneralizedTimeType() {
    }
    public static GeneralizedTimeType getInstance() {
    	return value;
    }
    protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
    	if (!isConstructed) {
    		return new GeneralizedTime(content);
    	}
    	return new GeneralizedTime(OctetStringType.decodeConstructedContent(content));
    }
    protected ASN1Object decodeIndefiniteFormContent(InputStream in, ASN1Object.LongOutputParam readLen) throws IOException, ASN1Exception    {
		return new GeneralizedTime(OctetStringType.decodeIndefiniteLengthFormContent(in, readLen));
    }
	protected void encodeContent(OutputStream out, ASN1Object obj) throws IOException {
		GeneralizedTime c = (GeneralizedTime)obj;
		out.write(c.getEncode());
	}    
	public boolean equals(Object obj) {
		return (obj instanceof GeneralizedTimeType);
	}
	public boolean match(ASN1Object obj) {
		return (obj instanceof GeneralizedTime);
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
    	if (!isConstructed) {
    		// Fewer than 14 bytes cannot hold YYYYMMDDHHMMSS.
    		if (contentLength < 14) {//长度不规范
    			return false;
    		} else if (contentLength < 64) {
    			byte[] buffer = new byte[(int)contentLength];
    			try {
					ASN1Object.readFull(in, buffer);
					new GeneralizedTime(buffer);
					return true;
				} catch (ASN1Exception e) {
					return false;
				}
    		}
    	}
		// Longer primitive content and all constructed content are only checked structurally by
		// the OctetStringType helper; they are not parsed here, and the length the helper reports
		// must reach 14.
		ASN1Object.LongOutputParam readLen = new ASN1Object.LongOutputParam();
		if (!OctetStringType.internalMatchContent(isConstructed, allowIndefiniteFormLength, in, contentLength, readLen)) {
			return false;			
		}
    	return readLen.value >= 14;
	}
    protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream in, 
    		              ASN1Object.LongOutputParam readLen) throws IOException
    {
		ASN1Object.LongOutputParam contentLen = new ASN1Object.LongOutputParam();
		if (!OctetStringType.internalMatchIndefiniteFormContent(allowIndefiniteFormLength, in, readLen, contentLen)) {
			return false;
		}
		// Applies the same 14-byte floor to the content length the helper reports for the
		// indefinite form, while the helper fills readLen for the caller.
		return contentLen.value >= 14;
	}
    protected boolean matchLengthForm(boolean isIndefiniteForm) {
    	return true;
    }
    protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
    	return tagClass == ASN1Object.Universal && tagNumber == 24;
    }
}
