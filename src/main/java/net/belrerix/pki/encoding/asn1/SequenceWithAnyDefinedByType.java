package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * SEQUENCE { type OBJECT IDENTIFIER, value ANY DEFINED BY type [OPTIONAL] }
 * The value is not tagged (unlike InstanceOfType): its type is looked up by the OID; an OID that
 * is not listed, with no "other" entry either, takes any value. The Sequence holds the OID at
 * index 0 and the value, when present, at index 1.
 */
public final class SequenceWithAnyDefinedByType extends ASN1Type {

	private Map<String, ASN1Type> map = new HashMap<String, ASN1Type>();

	private boolean isValueOptional;

	/**
	 * @param isValueOptional 值是否OPTIONAL
	 */
	public SequenceWithAnyDefinedByType(boolean isValueOptional) {
		this.isValueOptional = isValueOptional;
	}

	/**
	 * Adding the same OID again replaces the type registered earlier. The key "other" serves the
	 * OIDs that are not listed.
	 */
	public void add(String oid, ASN1Type type) {
		map.put(oid, type);
	}

	/**
	 * 返回OID对应的值类型
	 */
	public ASN1Type get(String oid) {
		ASN1Type result = map.get(oid);
		if (result == null) {
			result = map.get("other");
		}
		if (result == null) {
			return AnyType.getInstance();
		}
		return result;
	}

	public boolean isValueOptional() {
		return isValueOptional;
	}

	/**
	 * Reads the OID, then, unless end has been reached (or, with end -1, an end-of-contents
	 * comes), the value by the OID's type. With end -1 the end-of-contents is read as well.
	 */
	private Sequence decodeItems(InputStream in, long end, ASN1Object.LongOutputParam readBytes) throws IOException, ASN1Exception {
		Sequence ret = new Sequence(this);
		ASN1Object.LongOutputParam len = new ASN1Object.LongOutputParam();
		ASN1Object typeId = ASN1Object.decode(in, ObjectIdentifierType.getInstance(), len);
		long total = len.value;
		ret.add(typeId);
		ASN1Type valueType = get(((ObjectIdentifier) typeId).getString());
		ChoiceType next = new ChoiceType();
		next.add("value", valueType);
		if (end < 0) {
			next.add("endofContents", EndofContentsType.getInstance());
		}
		if (end < 0 || total < end) {
			ASN1Object value = ASN1Object.decode(in, next, len);
			total += len.value;
			if (!(value instanceof EndofContents)) {
				if (value == null) {
					return null;
				}
				ret.add(value);
				if (end < 0) {
					if (ASN1Object.decode(in, EndofContentsType.getInstance(), len) == null) {
						return null;
					}
					total += len.value;
				}
			}
		}
		if (end >= 0 && total != end) {
			throw new ASN1Exception("length error");
		}
		if (ret.size() == 1 && !isValueOptional) {
			throw new ASN1Exception("value missing");
		}
		readBytes.value = total;
		return ret;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		if (!isConstructed) {
			throw new ASN1Exception("sequence must be constructed");
		}
		try {
			return decodeItems(new ByteArrayInputStream(content), content.length, new ASN1Object.LongOutputParam());
		} catch (IOException e) {
			throw new ASN1Exception("read content fail");
		}
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream in, ASN1Object.LongOutputParam readBytes) throws IOException, ASN1Exception {
		return decodeItems(in, -1, readBytes);
	}

	/**
	 * Writes the OID and the value; a null value slot writes nothing.
	 */
	@Override
	protected void encodeContent(OutputStream out, ASN1Object value) throws IOException, ASN1Exception {
		Sequence s = (Sequence) value;
		for (int i = 0; i < s.size(); i++) {
			ASN1Object obj = s.get(i);
			if (obj != null) {
				obj.getASN1Type().encode(out, obj);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SequenceWithAnyDefinedByType)) {
			return false;
		}
		SequenceWithAnyDefinedByType t = (SequenceWithAnyDefinedByType) o;
		return isValueOptional == t.isValueOptional && map.equals(t.map);
	}

	@Override
	public boolean match(ASN1Object value) {
		if (!(value instanceof Sequence)) {
			return false;
		}
		Sequence s = (Sequence) value;
		if (s.size() < 1 || s.size() > 2) {
			return false;
		}
		if (!(s.get(0) instanceof ObjectIdentifier)) {
			return false;
		}
		ASN1Object v = s.get(1);
		if (v == null) {
			return isValueOptional;
		}
		return get(((ObjectIdentifier) s.get(0)).getString()).match(v);
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		return isConstructed;
	}

	/**
	 * Structure is checked by decoding, since the value's type depends on the OID's value.
	 */
	@Override
	protected boolean matchContent(boolean isConstructed, boolean allowIndefiniteFormLength, InputStream in, long length) throws IOException {
		if (!isConstructed) {
			return false;
		}
		try {
			return decodeItems(in, length, new ASN1Object.LongOutputParam()) != null;
		} catch (ASN1Exception e) {
			return false;
		}
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream in, ASN1Object.LongOutputParam readBytes) throws IOException {
		try {
			return decodeItems(in, -1, readBytes) != null;
		} catch (ASN1Exception e) {
			return false;
		}
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		return tagClass == ASN1Object.Universal && isConstructed && tagNumber == 16;
	}
}
