/*
 * Singleton codec for tag-28 content that builds UniversalString objects, reusing OctetStringType
 * for the primitive, constructed and indefinite-length layouts. On top of those helpers, matching
 * checks that the content byte count is a multiple of four. Content that could not split into
 * four-byte UTF-32BE units is therefore rejected before decodeContent runs. Encoding writes the
 * stored bytes unchanged.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UniversalStringType extends ASN1Type {

	private static final UniversalStringType value = new UniversalStringType();

	private UniversalStringType() {
		super();
	}

	public static UniversalStringType getInstance() {
		return value;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		if (!isConstructed)
			return new UniversalString(content);
		else
			return new UniversalString(OctetStringType.decodeConstructedContent(content));
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam consumedLength)
			throws IOException, ASN1Exception {
		return new UniversalString(OctetStringType.decodeIndefiniteLengthFormContent(is, consumedLength));
	}

	@Override
	protected void encodeContent(OutputStream os, ASN1Object o) throws IOException {
		UniversalString c = (UniversalString) o;
		os.write(c.getValue());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof UniversalStringType)
			return true;
		return false;
	}

	@Override
	public boolean match(ASN1Object o) {
		return o instanceof UniversalString;
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		return true;
	}

	@Override
	protected boolean matchContent(boolean isConstructed, boolean allowIndefiniteFormLength, InputStream is,
			long contentLength) throws IOException {
		// For primitive content the declared length is tested up front: 12 passes, and 10 fails
		// without reading the stream. Constructed content has no single length to test at this
		// point.
		if (!isConstructed) {
			if (contentLength % 4 != 0)
				return false;
		}
		ASN1Object.LongOutputParam consumedLength = new ASN1Object.LongOutputParam();
		if (!OctetStringType.internalMatchContent(isConstructed, allowIndefiniteFormLength, is, contentLength,
				consumedLength))
			return false;
		// The helper also reports a consumed count, and that count must be a multiple of four as
		// well.
		return consumedLength.value % 4 == 0;
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream is,
			ASN1Object.LongOutputParam consumedLength) throws IOException {
		ASN1Object.LongOutputParam tmpConsumedLength = new ASN1Object.LongOutputParam();
		if (!OctetStringType.internalMatchIndefiniteFormContent(allowIndefiniteFormLength, is, consumedLength, tmpConsumedLength))
			return false;
		// Only the second, local counter is tested for a multiple of four; the caller's
		// consumedLength is passed through to the helper.
		return tmpConsumedLength.value % 4 == 0;
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		return tagClass == ASN1Object.Universal && tagNumber == 28;
	}

}
