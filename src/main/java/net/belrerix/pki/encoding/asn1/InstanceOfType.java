/*
 * Decodes, encodes and matches an open value, encoded as a SEQUENCE that holds an object
 * identifier and then an explicit [0] value. The ASN.1 type of the value is looked up from that
 * identifier in a registry filled through add. An unregistered identifier falls back to the
 * "other" entry. If neither entry exists, decoding returns null and matching returns false. A
 * decoded result is a Sequence typed with this InstanceOfType, holding the identifier and then the
 * tagged value, and encodeContent writes those two elements in that order. Types must be
 * registered before decoding or matching, because each lookup reads the map at that moment.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * InstanceOfType 用来实现 ASN.1 type "ANY"
 * 对于ASN.1 "ANY"类型，用户自行使用 InstanceOfType 定义。
 * 
 * InstanceOfType ::= SEQUENCE {type-id   TYPE-IDENTIFIER.&id ({IOSet}),
 *                               value    [0] EXPLICIT TYPE-IDENTIFIER.&Type ({IOSet}{@type-id}) 
 *                              }
 *  IOSet为用户自行定义的一个信息对象集合。
 */
public final class InstanceOfType extends ASN1Type {
	/**
	 * Keys are identifier strings compared against ObjectIdentifier.getString(). The optional key
	 * "other" serves as the fallback type.
	 */
	private Map<String, ASN1Type> map;

	public InstanceOfType() {
		map=new HashMap<String, ASN1Type>();
	}

	/**
	 * Adding the same oid again replaces the earlier type. Adding the key "other" sets the
	 * fallback.
	 */
	public void add(String oid, ASN1Type type) {
		map.put(oid, type);
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content_data) throws ASN1Exception {
		// Only a constructed encoding can carry the two SEQUENCE elements.
		if(!isConstructed) throw new ASN1Exception("InstanceOfType  must be constructed");
		
		Sequence ret=new Sequence(this);
		long was_read;
		
		try{
			ASN1Object.LongOutputParam was_read_elem=new ASN1Object.LongOutputParam();
			// The content is read through a byte array stream, so the bytes consumed can be
			// compared with the buffer length at the end.
			ByteArrayInputStream sin=new ByteArrayInputStream(content_data);
			
			//type-id
			was_read=0;
			was_read_elem.value=0;
			ASN1Object type_id=ASN1Object.decode(sin, ObjectIdentifierType.getInstance(), was_read_elem);
			was_read+=was_read_elem.value;
			
			// An identifier with no entry and no "other" entry gives null instead of an exception.
			// Callers must handle a null decoded object.
			ASN1Type dataType=get(((ObjectIdentifier)type_id).getString());
			if(dataType==null){
				//未定义的ObjectIdentifier，返回null
				return null;
			}
			ret.add(type_id);
			
			//value
			was_read_elem.value=0;
			// The value must carry an explicit context [0] tag around the registered type, which
			// is the same form that match requires.
			ASN1Object value=ASN1Object.decode(sin, new TaggedType(ASN1Object.Context, 0, false, dataType), was_read_elem);
			was_read+=was_read_elem.value;
			ret.add(value);
		}catch(IOException ex){
			// A read failure inside the buffer, such as truncated content, is reported as an
			// ASN1Exception.
			throw new ASN1Exception("read content fail");
		}

		// Both element sizes must add up to the whole content. For example, 20 content bytes with
		// elements of 11 and 7 bytes give 18, and decoding fails because of the 2 trailing bytes.
		if(was_read != content_data.length)
			throw new ASN1Exception("content too long");

		return ret;
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream in, ASN1Object.LongOutputParam readBytes) throws IOException, ASN1Exception {
		ASN1Object.LongOutputParam was_read_elem=new ASN1Object.LongOutputParam();
			
		Sequence ret=new Sequence(this);
			
		//type-id
		was_read_elem.value=0;
		// In indefinite form the elements are read straight from the stream, and readBytes is set
		// only once the end-of-contents marker has been read.
		ASN1Object type_id=ASN1Object.decode(in, ObjectIdentifierType.getInstance(), was_read_elem);
		long was_read=was_read_elem.value;

		ASN1Type dataType=get(((ObjectIdentifier)type_id).getString());
		// On this null path readBytes is left unchanged, even though the identifier bytes were
		// consumed.
		if(dataType==null){
			//未定义的ObjectIdentifier，返回null
			return null;
		}
		ret.add(type_id);
			
		//value
		was_read_elem.value=0;
		ASN1Object value=ASN1Object.decode(in, new TaggedType(ASN1Object.Context, 0, false, dataType), was_read_elem);
		was_read+=was_read_elem.value;
		ret.add(value);

		//must read End-of-Contents
		was_read_elem.value=0;
		// An end-of-contents marker must follow the value. readBytes covers both elements plus the
		// marker bytes.
		ASN1Object.decode(in, EndofContentsType.getInstance(), was_read_elem);
		readBytes.value=was_read+was_read_elem.value;

		return ret;
	}

	@Override
	protected void encodeContent(OutputStream out, ASN1Object o) throws IOException, ASN1Exception {
		// Assumes the layout that match checks: the identifier at index 0 and the tagged value at
		// index 1. Each element is encoded by its own type.
		Sequence obj=(Sequence)o;
		ASN1Object type_id=obj.get(0);
		type_id.getASN1Type().encode(out, type_id);
		
		ASN1Object value=obj.get(1);
		value.getASN1Type().encode(out, value);
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof InstanceOfType))return false;
		
		InstanceOfType obj=(InstanceOfType)o;
		
		// Two instances are equal when their registries have the same size and each key maps to
		// equal types.
		if(this.map.size() != obj.map.size()) return false;
		
		for(Map.Entry<String, ASN1Type> entry : this.map.entrySet()){
			// The lookup goes through get, so a key missing from obj is compared against obj's
			// "other" entry.
			ASN1Type objType = obj.get(entry.getKey());
			if( !entry.getValue().equals(objType)) return false;
		}
		
		return true;
	}

	/**
	 * An exact match wins; otherwise the "other" entry is used; otherwise the result is null. For
	 * example, with {A: X, other: Y}, get("A") gives X, get("B") gives Y, and without "other"
	 * get("B") gives null.
	 */
	public ASN1Type get(String objectID) {
		ASN1Type result=this.map.get(objectID);
		if(result==null){
			return this.map.get("other");
		}
		return result;
	}

	@Override
	public boolean match(ASN1Object o) {
		if(!(o instanceof Sequence))return false;
		
		Sequence obj=(Sequence)o;
		
		// 仅含type-id,value两个元素
		if(obj.size() != 2){
			return false;
		}
		
		// type-id
		ASN1Object type_id=obj.get(0);
		if( !(type_id instanceof ObjectIdentifier) )return false;
		
		// Null means neither the identifier nor "other" is registered.
		ASN1Type type_id_asn1_type = this.get(((ObjectIdentifier)type_id).getString());
		if(type_id_asn1_type==null) return false;
		
		// value
		ASN1Object value=obj.get(1);
		if( !(value instanceof TaggedValue) )return false;
		TaggedValue v=(TaggedValue)value;
		// The value must be context class, tag 0 and explicit. Only then is its inner value
		// checked against the registered type.
		if(v.getTagClass() != ASN1Object.Context) return false;
		if(v.getTagNumber() != 0) return false;
		if(v.isImplicitType()) return false;

		if(!type_id_asn1_type.match(v.getInnerValue())) return false;
		
		return true;
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		if(isConstructed)return true;
		else return false;
	}

	@Override
	protected boolean matchContent(boolean isConstructed, boolean allowIndefiniteFormLength, InputStream in, long length) throws IOException {
		// 不支持primitive编码
		if(!isConstructed)return false;
		
		// The identifier is fully decoded because its string selects the type used to match the
		// value. Any decoding failure means no match.
		ASN1Object.LongOutputParam was_read_elem=new ASN1Object.LongOutputParam();
		was_read_elem.value=0;
		ASN1Object type_id;
		try{
			type_id=ASN1Object.decode(in, ObjectIdentifierType.getInstance(), was_read_elem);
		}catch(ASN1Exception ex){
			return false;
		}
		long was_read=was_read_elem.value;
		
		ASN1Type dataType=get(((ObjectIdentifier)type_id).getString());
		if(dataType==null){
			return false;
		}
			
		//value
		was_read_elem.value=0;
		try {
			// The value is matched, not decoded. ASN1Exception from nested matching is treated as
			// a mismatch.
			if(!ASN1Object.match(allowIndefiniteFormLength, in, new TaggedType(ASN1Object.Context, 0, false, dataType), was_read_elem)) return false;
		} catch (ASN1Exception e) {
			return false;
		}
		// The two element sizes must equal the declared length exactly. Extra or missing bytes
		// fail.
		was_read += was_read_elem.value;
		
		//精确匹配
		return length == was_read;
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream in, ASN1Object.LongOutputParam readBytes) throws IOException {
		ASN1Object type_id;
		
		ASN1Object.LongOutputParam was_read_elem=new ASN1Object.LongOutputParam();
		was_read_elem.value=0;
		try{
			// Same steps as matchContent. Because there is no declared length, an end-of-contents
			// marker must follow instead.
			type_id=ASN1Object.decode(in, ObjectIdentifierType.getInstance(), was_read_elem);
		}catch(ASN1Exception ex){
			return false;
		}
		long was_read=was_read_elem.value;
		
		ASN1Type dataType=get(((ObjectIdentifier)type_id).getString());
		if(dataType==null){
			return false;
		}
			
		//value
		was_read_elem.value=0;
		try {
			if(!ASN1Object.match(allowIndefiniteFormLength, in, new TaggedType(ASN1Object.Context, 0, false, dataType), was_read_elem)) return false;
		} catch (ASN1Exception e) {
			return false;
		}
		was_read += was_read_elem.value;
		
		//Indefinite Form Length编码，必须读取EOC
		was_read_elem.value=0;
		try {
			// A missing or malformed end-of-contents marker makes the match fail.
			ASN1Object.decode(in, EndofContentsType.getInstance(), was_read_elem);
		} catch (ASN1Exception e) {
			return false;
		}
		was_read += was_read_elem.value;
		
		// The total includes the identifier, the value and the end-of-contents bytes. It is set
		// only when the match succeeds.
		readBytes.value = was_read;
		
		return true;
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	/**
	 * Only constructed UNIVERSAL 16 tags match, so a primitive SEQUENCE tag is rejected before any
	 * content is read.
	 */
	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		//UNIVERSAL 16 SEQUENCE
		return tagClass==ASN1Object.Universal && isConstructed && tagNumber==16;
	}
}
