/*
 * Singleton codec between tag-26 elements and VisibleString. Decoding reads primitive, constructed
 * or indefinite-length content through OctetStringType helpers, then builds the object with the
 * byte-array constructor, which enforces the character range. Matching checks the characters only
 * for primitive content of 1 to 63 bytes. Any other content gets a structural check alone from
 * OctetStringType.internalMatchContent. Encoding writes the stored bytes unchanged.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VisibleStringType extends ASN1Type {

	private static final VisibleStringType value = new VisibleStringType();

	private VisibleStringType() {
		super();
	}

	public static VisibleStringType getInstance() {
		return value;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		if (!isConstructed)
			return new VisibleString(content);
		else
			return new VisibleString(OctetStringType.decodeConstructedContent(content));
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam consumedLength)
			throws IOException, ASN1Exception {
		return new VisibleString(OctetStringType.decodeIndefiniteLengthFormContent(is, consumedLength));
	}

	@Override
	protected void encodeContent(OutputStream os, ASN1Object o) throws IOException {
		VisibleString c = (VisibleString) o;
		os.write(c.getValue());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof VisibleStringType)
			return true;
		return false;
	}

	@Override
	public boolean match(ASN1Object o) {
		return o instanceof VisibleString;
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		return true;
	}

	@Override
	protected boolean matchContent(boolean isConstructed, boolean allowIndefiniteFormLength, InputStream is,
			long contentLength) throws IOException {
		if (!isConstructed) {
			// short primitive content is read and checked character by character
			if (contentLength > 0 && contentLength < 64) {
				// For a primitive length of 5, five bytes are read and a VisibleString is built
				// only as a test. The object is discarded, and all that matters is whether the
				// constructor threw. A length of 0 or 64 skips this block.
				byte[] contentValue = new byte[(int) contentLength];
				try {
					ASN1Object.readFull(is, contentValue);
					new VisibleString(contentValue);
					return true;
				} catch (ASN1Exception e) {
					return false;
				}
			}
		}
		// Constructed content, empty content and primitive content of 64 bytes or more all reach
		// this structural check.
		ASN1Object.LongOutputParam consumedLength = new ASN1Object.LongOutputParam();
		return OctetStringType.internalMatchContent(isConstructed, allowIndefiniteFormLength, is, contentLength,
				consumedLength);
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream is,
			ASN1Object.LongOutputParam consumedLength) throws IOException {
		ASN1Object.LongOutputParam tmpConsumedLength = new ASN1Object.LongOutputParam();
		// The caller's consumedLength goes to the helper along with a local scratch counter.
		return OctetStringType.internalMatchIndefiniteFormContent(allowIndefiniteFormLength, is, consumedLength, tmpConsumedLength);
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		return tagClass == ASN1Object.Universal && tagNumber == 26;
	}

}
