/*
 * An ASN.1 NULL value with UNIVERSAL tag 5 and zero content bytes. getInstance returns a shared
 * object typed with NullType. The typed constructor checks the given type with match first.
 */
package net.belrerix.pki.encoding.asn1;

public final class Null extends ASN1Object {
	private static final Null value=new Null();
	
	private ASN1Type type;
	
	Null(){
		this.type=NullType.getInstance();
	}
	
	Null(ASN1Type type) throws ASN1Exception{
		// match runs before this.type is set, so a type's match must not depend on this object's
		// type.
		if(!type.match(this)) throw new ASN1Exception("ASN1 Type Mismatch");
		this.type=type;
	}
	
	public static Null getInstance(){
		return value;
	}
	
	@Override
	public boolean equals(Object o){
		// Every Null equals every other Null, whatever its type.
		if(o instanceof Null) return true;
		else return false;
	}
	
	@Override
	public ASN1Type getASN1Type() {
		return this.type;
	}
	
	@Override
	public long getContentLength() {
		return 0;
	}
	
	@Override
	public int getTagClass() {
		return Universal;
	}

	@Override
	public int getTagNumber() {
		return 5;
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
