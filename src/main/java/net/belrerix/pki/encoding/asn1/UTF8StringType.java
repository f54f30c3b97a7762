/*
 * Singleton codec that turns tag-12 content into UTF8String objects and back. Primitive content is
 * used as is, constructed content goes through OctetStringType.decodeConstructedContent, and
 * indefinite-length content goes through OctetStringType.decodeIndefiniteLengthFormContent; each
 * result goes to the byte-array constructor. Matching leaves the structural checks to
 * OctetStringType's helpers and never looks at the characters, and encoding writes getValue()
 * unchanged.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UTF8StringType extends ASN1Type {

	private static final UTF8StringType value = new UTF8StringType();

	private UTF8StringType() {
		super();
	}

	public static UTF8StringType getInstance() {
		return value;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		if (!isConstructed)
			return new UTF8String(content);
		else
			return new UTF8String(OctetStringType.decodeConstructedContent(content));
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam consumedLength)
			throws IOException, ASN1Exception {
		return new UTF8String(OctetStringType.decodeIndefiniteLengthFormContent(is, consumedLength));
	}

	@Override
	protected void encodeContent(OutputStream os, ASN1Object o) throws IOException {
		UTF8String c = (UTF8String) o;
		os.write(c.getValue());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof UTF8StringType)
			return true;
		return false;
	}

	@Override
	public boolean match(ASN1Object o) {
		return o instanceof UTF8String;
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		// Both primitive and constructed forms are accepted here, since matchContent and the
		// decode methods handle each.
		return true;
	}

	@Override
	protected boolean matchContent(boolean isConstructed, boolean allowIndefiniteFormLength, InputStream is,
			long contentLength) throws IOException {
		// The helper requires a consumed-length counter, but its value is not used afterwards.
		ASN1Object.LongOutputParam consumedLength = new ASN1Object.LongOutputParam();
		return OctetStringType.internalMatchContent(isConstructed, allowIndefiniteFormLength, is, contentLength,
				consumedLength);
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream is,
			ASN1Object.LongOutputParam consumedLength) throws IOException {
		// The caller's consumedLength is passed on to the helper, and the second counter is a
		// local scratch value.
		ASN1Object.LongOutputParam tempConsumedLength = new ASN1Object.LongOutputParam();
		return OctetStringType.internalMatchIndefiniteFormContent(allowIndefiniteFormLength, is, consumedLength,
				tempConsumedLength);
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		return tagClass == ASN1Object.Universal && tagNumber == 12;
	}

}
