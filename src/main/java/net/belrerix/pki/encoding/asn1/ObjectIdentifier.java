/*
 * Converts an object identifier between its dotted-decimal text and the content bytes of universal
 * tag 6, and keeps both forms. Each constructor ends with oidString and value filled and type set.
 * Text goes through toList and then init, which checks the first two arcs and builds both forms.
 * Decoded bytes are split into base-128 subidentifiers, the first is unpacked into two arcs, and
 * the list goes to the same init. Equality compares only the dotted text.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;

/**
 * ASN1 ObjectIdentifier
 * a sequence of integers typically used to name an algorithm or attribute type
 *
 */
public final class ObjectIdentifier extends ASN1Object {
	/**
	 * Set after init in each constructor, so the two-argument constructor's match check sees a
	 * fully built object.
	 */
	private ASN1Type type;

	/**
	 * Content octets only, without tag or length; getContentLength reports their count.
	 */
	private byte[] value;

	private String oidString;

	/**
	 * Construct ObjectIdentifier
	 * @param value
	 */
	public ObjectIdentifier(String value) {
		init(value);
		this.type = ObjectIdentifierType.getInstance();
	}

	/**
	 * Construct ObjectIdentifier with the given type
	 * @param value
	 * @param type
	 * @throws ASN1Exception if the type does not match
	 */
	public ObjectIdentifier(String value, ASN1Type type) throws ASN1Exception {
		init(value);
		this.type = type;
		if (!type.match(this)) {
			throw new ASN1Exception("ASN1 Type Mismatch");
		}
	}

	/**
	 * Each subidentifier ends at its first byte with the high bit clear, so an array that ends
	 * mid-subidentifier, including an empty one, is rejected.
	 */
	ObjectIdentifier(byte[] value) throws ASN1Exception {
		ArrayList<Long> recode = new ArrayList<Long>();
		int offset, end;
		long temp;

		offset = 0;

		end = getOidItemEndPos(value, offset);
		if (end < 0) {
			throw new ASN1Exception("bad ObjectIdentifier encode");
		}

		temp = getOidItemValue(value, offset, end);
		if (temp < 0) {
			throw new ASN1Exception("bad ObjectIdentifier encode");
		}

		// The first subidentifier packs two arcs as 40*a+b. For example, 42 decodes to 1.2, and
		// 120 decodes to 2.40 because every value of 80 or more goes to arc 2.
		Long a, b;
		if (temp < 40) {
			a = new Long(0);
			b = new Long(temp);
		} else if (temp < 80) {
			a = new Long(1);
			b = new Long(temp - 40);
		} else {
			a = new Long(2);
			b = new Long(temp - 80);
		}
		recode.add(a);
		recode.add(b);
		offset = end + 1;

		while (offset < value.length) {
			end = getOidItemEndPos(value, offset);
			if (end < 0) {
				throw new ASN1Exception("bad ObjectIdentifier encode");
			}

			temp = getOidItemValue(value, offset, end);
			if (temp < 0) {
				throw new ASN1Exception("bad ObjectIdentifier encode");
			}

			Long c = new Long(temp);
			recode.add(c);

			offset = end + 1;
		}
		init(recode);
		this.type = ObjectIdentifierType.getInstance();
	}
	
	/**
	 * Writes l big-endian in 7-bit groups, with the high bit set on every byte but the last,
	 * filling its slot from the right. For example, 840 takes two bytes and is written as 0x86
	 * 0x48. Returns the byte count, which equals getSubidentifierLength(l).
	 */
	private static int encode(byte[] buf, int pos, long l) {
		int lenByteCount;
		if(l==0){
			buf[pos+0] = 0;
			return 1;
		}
		else{
			lenByteCount = getSubidentifierLength(l);
			int i = 1;
			while(l!=0){
				if(i==1){
					buf[pos+lenByteCount-i]=(byte)(0x7f&l);
				}
				else{
					buf[pos+lenByteCount-i]=(byte)(0x80|(0x7f&l));
				}
				l = l>>>7;
				i++;
			}
			return lenByteCount;
		}
	}
	
	/**
	 * The buffer is sized by getLength using the same per-value lengths as encode, so the writes
	 * fill it exactly.
	 */
	private static byte[] getEncode(ArrayList<Long> recode){
		byte[] buf = new byte[getLength(recode)];
		
		int pos = 0;
		int len = encode(buf,pos,recode.get(0)*40+recode.get(1));
		pos += len;
		for(int i=2;i<recode.size();i++){
			len = encode(buf,pos,recode.get(i));
			pos += len;
		}
		return buf;
	}
	
	private static int getLength(ArrayList<Long> recode){
		int len;
		len = getSubidentifierLength(recode.get(0)*40+recode.get(1));
		for(int i=2;i<recode.size();i++){
			len += getSubidentifierLength(recode.get(i));
		}
		return len;
	}

	private int getOidItemEndPos(byte[] value, int offset) {
		int i;
		for (i = offset; i < value.length; i++) {
			if ((value[i] & 0x80) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Accumulates 7 bits per byte and returns -1 once the value passes 0x00ffffffffffffff. That
	 * cap keeps the next shift inside a long, and callers treat -1 as a bad encoding.
	 */
	private long getOidItemValue(byte[] value, int start, int end) {
		long temp = 0;
		for (int i = start; i <= end; i++) {
			temp = (temp << 7) | (0x7f & value[i]);
			if (temp > 0x00ffffffffffffffL) {
				return -1;
			}
		}
		return temp;
	}
	
	/**
	 * Counts 7-bit groups; zero still needs one byte.
	 */
	private static int getSubidentifierLength(long l){
		int lenByteCount;
		if(l==0){
			return 1;
		}
		else{
			lenByteCount = 0;
			
			while(l!=0){
				lenByteCount++;
				l = l>>>7;
			}
			return lenByteCount;
		}
	}
	
	private void init(String value){
		init(toList(value));
	}
	
	/**
	 * There must be at least two arcs, the first must be 0, 1 or 2, and under 0 or 1 the second
	 * must be at most 39, which keeps 40*a+b reversible. Failures leave through sneakyThrow, so
	 * the public String constructors can throw ASN1Exception without declaring it.
	 */
	private void init(ArrayList<Long> recode){
		try {
			if (recode.size() < 2) {
				throw new ASN1Exception(
						"ObjectIdentifier's item count is less 2");
			}

			long a = recode.get(0).longValue();
			long b = recode.get(1).longValue();

			if (a > 2) {
				throw new ASN1Exception("ObjectIdentifier's first item is bigger 1");
			}
			if ((a == 0 || a == 1) && b > 39) {
				throw new ASN1Exception("bad ObjectIdentifier's second item");
			}
			oidString = toString(recode);
			value = getEncode(recode);
		} catch (ASN1Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Splits on dots and parses each run of digits as a long, so "1.2.840" yields [1, 2, 840]. Any
	 * other character, a trailing dot, an empty segment such as "1..2", an empty string or a
	 * number too large for a long becomes an ASN1Exception.
	 */
	private ArrayList<Long> toList(String value){
		try{
			try{
				char[] chars = value.toCharArray();
				ArrayList<Long> recode = new ArrayList<Long>();
				long temp;
				int start = 0;
				String tempStr;
				for(int i=0;i<chars.length;i++){
					if(chars[i]=='.'){
						if(i==(chars.length-1)){
							throw new ASN1Exception("bad ObjectIdentifier "+value);
						}
						tempStr = new String(chars,start,i-start);
						temp = Long.parseLong(tempStr);
						Long t = new Long(temp);
						recode.add(t);
						start = i+1;
						continue;
					}
					else if(chars[i]>='0' && chars[i] <='9'){
						continue;
					}
					else{
						throw new ASN1Exception("bad ObjectIdentifier "+value);
					}
				}
				tempStr = new String(chars,start,chars.length-start);
				temp = Long.parseLong(tempStr);
				Long t = new Long(temp);
				recode.add(t);
				return recode;
			}catch (NumberFormatException e) {
				throw new ASN1Exception("bad ObjectIdentifier "+value);
			}
		}catch (ASN1Exception e) {
			throw sneakyThrow(e);
		}
		
	}
	
	private String toString(ArrayList<Long> recode){
		String oidString="";
		int i;
		for(i=0;i<recode.size()-1;i++){
			oidString += recode.get(i).toString();
			oidString += ".";
		}
		oidString += recode.get(i).toString();
		return oidString;
	}
	/**
	 * Compare the dotted string value
	 * @param o
	 */
	public boolean equals(Object o){
		if(!(o instanceof ObjectIdentifier)){
			return false;
		}
		// Only the dotted strings are compared, so an identifier built with another ASN1Type
		// equals one built with the default type.
		if (((ObjectIdentifier) o).getString().equals(getString())) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public ASN1Type getASN1Type() {
		return type;
	}

	@Override
	public long getContentLength() {
		return value.length;
	}

	/**
	 * @return the string value
	 */
	public String getString() {
		return oidString;
	}

	@Override
	public int getTagClass() {
		return Universal;
	}

	@Override
	public int getTagNumber() {
		return 6;
	}

	byte[] getValue() {
		return value;
	}

	@Override
	public boolean isConstructed() {
		return false;
	}

	@Override
	public boolean isIndefiniteFormLength() {
		return false;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
