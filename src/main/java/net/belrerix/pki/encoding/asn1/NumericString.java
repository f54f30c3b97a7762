/*
 * An ASN.1 NumericString (UNIVERSAL 18) limited to the digits 0-9 and space, stored both as a
 * String and as one byte per character. Both constructors pass through init, which rejects any
 * other character before the type is set. The byte constructor decodes UTF-8 first. Equality and
 * hashing both use the byte array.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.UnsupportedEncodingException;

public final class NumericString extends ASN1Object {

	private String str;
	private byte[] value;
    private ASN1Type type;
	
	public NumericString(String str) throws ASN1Exception{
		init(str, NumericStringType.getInstance());
	}
	
	NumericString(byte[] value) throws ASN1Exception{
		try {
			// Any non-ASCII byte decodes to a character that is not a digit or space, so init
			// rejects it.
			init(new String(value,"UTF-8"), NumericStringType.getInstance());
		} catch (UnsupportedEncodingException e) {
			// Cannot happen;
			throw new ASN1Exception("bad NumericString");
		}
	}
	
	private void init(String str, ASN1Type type) throws ASN1Exception{
		this.str=str;
		char[] tmpChar=str.toCharArray();
		this.value=new byte[tmpChar.length];
		for(int i=0;i<tmpChar.length;++i){
			char c=tmpChar[i];
			// For example, "12 34" gives the bytes '1', '2', ' ', '3', '4', while "12a" throws at
			// 'a'. The byte cast below keeps each character, because only ASCII gets this far.
			if( !isNumericChar(c) ) throw new ASN1Exception("bad NumericString");
			
			this.value[i]=(byte)c;
		}
		
		this.type=type;
	}
	
	private boolean isNumericChar(char c){
		if(c==' ') return true;
		if(c>='0' && c<='9') return true;
		return false;
	}
	
	@Override
	public boolean equals(Object o){
		if(!(o instanceof NumericString)) return false;
		NumericString obj=(NumericString)o;
		
		int length=this.value.length;
		byte[] otherValue=obj.getValue();
		if(length!=otherValue.length) return false;
		
		for(int i=0;i<length; ++i){
			if(otherValue[i]!=this.value[i]) return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		// Built from the same array that equals compares, so equal objects hash the same.
		return java.util.Arrays.hashCode(value);
	}

	@Override
	public ASN1Type getASN1Type() {
		return this.type;
	}
	@Override
	public long getContentLength() {
		return this.value.length;
	}
	
	public String getString() throws ASN1Exception{
		if(this.str==null)throw new ASN1Exception("bad NumericString");
		return this.str;
	}
	
	@Override
	public int getTagClass() {
		return Universal;
	}

	@Override
	public int getTagNumber() {
		return 18;
	}
	
	public byte[] getValue(){
		return this.value;
	}
	
	@Override
	public boolean isConstructed() {
		return false;
	}

	@Override
	public boolean isIndefiniteFormLength() {
		return false;
	}
}
