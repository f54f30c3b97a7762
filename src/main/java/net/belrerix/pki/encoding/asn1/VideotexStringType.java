/*
 * Singleton codec that maps tag-21 elements to VideotexString. Primitive content is wrapped
 * directly, constructed content goes through OctetStringType.decodeConstructedContent, and
 * indefinite-length content goes through OctetStringType.decodeIndefiniteLengthFormContent before
 * wrapping. The match checks accept either form and either length form, leave the byte layout to
 * OctetStringType's helpers, and do not test the bytes themselves.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VideotexStringType extends ASN1Type {

	private static final VideotexStringType value = new VideotexStringType();

	private VideotexStringType() {
		super();
	}

	public static VideotexStringType getInstance() {
		return value;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		if (!isConstructed)
			return new VideotexString(content);
		else
			return new VideotexString(OctetStringType.decodeConstructedContent(content));
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam consumedLength)
			throws IOException, ASN1Exception {
		return new VideotexString(OctetStringType.decodeIndefiniteLengthFormContent(is, consumedLength));
	}

	@Override
	protected void encodeContent(OutputStream os, ASN1Object o) throws IOException {
		VideotexString c = (VideotexString) o;
		os.write(c.getValue());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof VideotexStringType)
			return true;
		return false;
	}

	@Override
	public boolean match(ASN1Object o) {
		return o instanceof VideotexString;
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		return true;
	}

	@Override
	protected boolean matchContent(boolean isConstructed, boolean allowIndefiniteFormLength, InputStream is,
			long contentLength) throws IOException {
		// A fresh counter for the helper to fill; its value is dropped after the call.
		ASN1Object.LongOutputParam consumedLength = new ASN1Object.LongOutputParam();
		return OctetStringType.internalMatchContent(isConstructed, allowIndefiniteFormLength, is, contentLength,
				consumedLength);
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream is,
			ASN1Object.LongOutputParam consumedLength) throws IOException {
		// tmpConsumedLength is local scratch for the helper, while consumedLength belongs to the
		// caller.
		ASN1Object.LongOutputParam tmpConsumedLength = new ASN1Object.LongOutputParam();
		return OctetStringType.internalMatchIndefiniteFormContent(allowIndefiniteFormLength, is, consumedLength, tmpConsumedLength);
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		return tagClass == ASN1Object.Universal && tagNumber == 21;
	}

}
