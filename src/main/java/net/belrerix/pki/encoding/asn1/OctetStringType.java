/*
 * Matches and decodes OCTET STRING (universal tag 4) in primitive, constructed definite-length and
 * constructed indefinite-length forms. It also exposes static helpers that PrintableStringType
 * reuses. Decoding flattens constructed forms by concatenating the values of nested segments.
 * Matching walks the stream without building objects. match reads one tag-4 segment,
 * internalMatchContent checks a definite-length body, and internalMatchIndefiniteFormContent loops
 * over getMatchType until an end-of-contents marker; these recurse into one another for nested
 * segments. Sizes come back through LongOutputParam arguments: encoded size in one and payload
 * size in the other.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OctetStringType
 */
public final class OctetStringType extends ASN1Type {
	private static final OctetStringType value = new OctetStringType();

	private OctetStringType() {
	}

	/**
	 * Decodes segments until the array is used up and appends the value of each one that decodes
	 * as an OctetString. A read failure is reported as ASN1Exception.
	 */
	static byte[] decodeConstructedContent(byte[] content) throws ASN1Exception {
		ByteArrayInputStream bais;
		ByteArrayOutputStream baos;
		ASN1Object ao;

		try {
			bais = new ByteArrayInputStream(content);
			baos = new ByteArrayOutputStream();
			while (bais.available() > 0) {
				ASN1Object.LongOutputParam len = new ASN1Object.LongOutputParam();
				ao = ASN1Object.decode(bais, OctetStringType.getInstance(), len);
				if (ao instanceof OctetString) {
					baos.write(((OctetString) ao).getValue());
				}
			}
			return baos.toByteArray();
		} catch (IOException e) {
			throw new ASN1Exception("read content fail");
		}
	}

	/**
	 * Decodes either a segment or the end-of-contents marker on each pass and stops at the first
	 * result that is not an OctetString. contentLength receives the summed encoded sizes of every
	 * element read, marker included.
	 */
	static byte[] decodeIndefiniteLengthFormContent(InputStream in,
			ASN1Object.LongOutputParam contentLength) throws IOException,
			ASN1Exception {
		ASN1Object ao;
		ASN1Object.LongOutputParam len = new ASN1Object.LongOutputParam();
		long contentLen = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ChoiceType ct = new ChoiceType();
		ct.add("octetString", OctetStringType.getInstance());
		ct.add("endofContents", EndofContentsType.getInstance());
		for (;;) {
			ao = ASN1Object.decode(in, ct, len);
			// Added before the break check, so the marker's own bytes are counted too.
			contentLen += len.value;
			if (ao instanceof OctetString) {
				baos.write(((OctetString) ao).getValue());
			} else {
				break;
			}
		}
		contentLength.value = contentLen;
		return baos.toByteArray();
	}

	public static OctetStringType getInstance() {
		return value;
	}

	/**
	 * Works like match but also accepts the end-of-contents element, a primitive universal tag 0
	 * with zero length, and reports it with a content length of 0. This is how the indefinite-form
	 * loop finds its end. Any other tag, or a failure decoding a tag or length, gives null.
	 */
	private static ASN1Type getMatchType(boolean allowIndefiniteLengthForm,
			InputStream in, ASN1Object.LongOutputParam encodingLength,
			ASN1Object.LongOutputParam contentLength) throws IOException {
		encodingLength.value = 0;
		ASN1Object.LongOutputParam len = new ASN1Object.LongOutputParam();
		int tagClass;
		boolean constructed;
		int tagNumber;
		long ll;
		try{
			ASN1Object.ASN1Tag tag = ASN1Object.decodeTag(in, len);
			encodingLength.value += len.value;
			tagClass = tag.tagClass;
			constructed = tag.isConstructed;
			tagNumber = tag.tagNumber;
		} catch (ASN1Exception e) {
			return null;
		}
		if(tagClass!=ASN1Object.Universal){
			return null;
		}
		try{
			ll = ASN1Object.decodeLength(in, len);
			encodingLength.value += len.value;
		}catch (ASN1Exception e) {
			return null;
		}
		switch(tagNumber){
		case 0:
			if(constructed){
				return null;
			}
			if(ll!=0){
				return null;
			}
			contentLength.value = 0;
			return EndofContentsType.getInstance();
		case 4:
			boolean indefiniteLengthForm = false;
			// A length of -1 marks the indefinite form, which is allowed only on a constructed
			// encoding. A definite length is added to the encoded size at once, since the whole
			// body follows.
			if(ll == -1){
				indefiniteLengthForm = true;
				if(!constructed){
					return null;
				}
			}
			else{
				encodingLength.value += ll;
			}
			if(indefiniteLengthForm && !allowIndefiniteLengthForm){
				return null;
			}
			if(indefiniteLengthForm){
				if(internalMatchIndefiniteFormContent(allowIndefiniteLengthForm, in, len, contentLength)){
					encodingLength.value += len.value;
					return OctetStringType.getInstance();
				}
				else{
					return null;
				}
			}
			else{
				if(internalMatchContent(constructed, allowIndefiniteLengthForm, in, ll, contentLength)){
					return OctetStringType.getInstance();
				}
				else{
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * A primitive body is skipped, and its length is the payload size. A constructed definite body
	 * must be a run of complete tag-4 segments whose encoded sizes add up exactly to
	 * contentLength. For example, a 10-byte body holding 04 03 x x x and 04 03 y y y ends with ll
	 * at 0 and a payload total of 6. A segment crossing the end drives ll below zero and fails.
	 */
	static boolean internalMatchContent(boolean constructed,
			boolean allowIndefiniteLengthForm, InputStream in,
			long contentLength, ASN1Object.LongOutputParam contentLength_output) throws IOException {
		long ll;
		if (!constructed) {
			contentLength_output.value = contentLength;
			return skipContent(in, contentLength);
		} else {
			if (!allowIndefiniteLengthForm) {
				return false;
			}
		}
		ll = contentLength;
		long total = 0;
		ASN1Object.LongOutputParam len2 = new ASN1Object.LongOutputParam();
		while (ll > 0) {
			ASN1Object.LongOutputParam len = new ASN1Object.LongOutputParam();
			// constructed is always true at this point, so nested segments are matched with the
			// indefinite form allowed.
			if (!match(constructed, in, len, len2)) {
				return false;
			}
			ll -= len.value;
			total += len2.value;
		}
		if (ll != 0) {
			return false;
		}
		contentLength_output.value = total;
		return true;
	}

	/**
	 * The outputs are written only once the marker is reached; on failure both parameters keep
	 * their previous values.
	 */
	static boolean internalMatchIndefiniteFormContent(
			boolean allowIndefiniteLengthForm, InputStream in, ASN1Object.LongOutputParam encodingLength,
			ASN1Object.LongOutputParam contentLength) throws IOException {
		long encodingLength_output = 0;
		long contentLength_output = 0;
		ASN1Object.LongOutputParam len = new ASN1Object.LongOutputParam();
		ASN1Object.LongOutputParam len2 = new ASN1Object.LongOutputParam();
		ASN1Type type;
		for (;;) {
			type = getMatchType(allowIndefiniteLengthForm, in, len, len2);
			if (type == null) {
				return false;
			}
			encodingLength_output += len.value;
			contentLength_output += len2.value;
			if (type instanceof EndofContentsType) {
				break;
			}
		}
		encodingLength.value = encodingLength_output;
		contentLength.value = contentLength_output;
		return true;
	}

	/**
	 * encodingLength ends up covering tag, length and body. For the indefinite form, the body part
	 * is the nested elements' total, marker included.
	 */
	private static boolean match(boolean allowIndefiniteLengthForm,
			InputStream in, ASN1Object.LongOutputParam encodingLength,
			ASN1Object.LongOutputParam contentLength) throws IOException {
		encodingLength.value = 0;
		ASN1Object.LongOutputParam len = new ASN1Object.LongOutputParam();
		int tagClass;
		boolean constructed;
		int tagNumber;
		long ll;
		try{
			ASN1Object.ASN1Tag tag = ASN1Object.decodeTag(in, len);
			encodingLength.value += len.value;
			tagClass = tag.tagClass;
			constructed = tag.isConstructed;
			tagNumber = tag.tagNumber;
		} catch (ASN1Exception e) {
			return false;
		}
		if (tagClass != ASN1Object.Universal
				|| tagNumber != 4) {
			return false;
		}
		try{
			ll = ASN1Object.decodeLength(in, len);
			encodingLength.value += len.value;
		}catch (ASN1Exception e) {
			return false;
		}
		boolean indefiniteLengthForm = false;
		if (ll == -1) {
			indefiniteLengthForm = true;
			if (!constructed) {
				return false;
			}
		} else {
			encodingLength.value += ll;
		}

		if (indefiniteLengthForm && !allowIndefiniteLengthForm) {
			return false;
		}
		boolean result;
		if (indefiniteLengthForm) {
			result = internalMatchIndefiniteFormContent(
					allowIndefiniteLengthForm, in, len, contentLength);
			if (result) {
				encodingLength.value += len.value;
			}
			return result;
		} else {
			result = internalMatchContent(constructed,
					allowIndefiniteLengthForm, in, ll, contentLength);
			return result;
		}
	}

	protected ASN1Object decodeContent(boolean constructed, byte[] value)
			throws ASN1Exception {
		if (!constructed) {
			return new OctetString(value);
		} else {
			byte[] content = decodeConstructedContent(value);
			return new OctetString(content);
		}
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream in,
			ASN1Object.LongOutputParam contentLength) throws IOException, ASN1Exception {
		byte[] content = decodeIndefiniteLengthFormContent(in, contentLength);
		return new OctetString(content);
	}

	protected void encodeContent(OutputStream out, ASN1Object o)
			throws IOException {
		out.write(((OctetString) o).getValue());
	}

	public boolean equals(Object o) {
		if (o instanceof OctetStringType) {
			return true;
		} else {
			return false;
		}
	}

	public boolean match(ASN1Object value) {
		if (value instanceof OctetString) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean matchConstructed(boolean constructed) {
		return true;
	}

	protected boolean matchContent(boolean constructed,
			boolean allowIndefiniteLengthForm, InputStream in, long contentLength)
			throws IOException {
		// The payload size is not needed here, so it goes into a discarded parameter.
		return internalMatchContent(constructed, allowIndefiniteLengthForm, in, contentLength, new ASN1Object.LongOutputParam());
	}

	protected boolean matchIndefiniteFormContent(
			boolean allowIndefiniteLengthForm, InputStream in, ASN1Object.LongOutputParam contentLength)
			throws IOException {
		// The caller's contentLength sits in the encodingLength position, so it receives the
		// encoded size of the nested elements plus marker. The summed payload size goes into a
		// discarded parameter.
		return internalMatchIndefiniteFormContent(allowIndefiniteLengthForm, in,
				contentLength, new ASN1Object.LongOutputParam());
	}

	/**
	 * Both length forms and both constructed settings pass this check; the content checks decide.
	 */
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	protected boolean matchTag(int tagClass, boolean constructed, int tagNumber) {
		// Only class and number are checked, because constructed tag-4 encodings are accepted.
		if (tagClass == ASN1Object.Universal
				&& tagNumber == 4) {
			return true;
		} else {
			return false;
		}
	}
}
