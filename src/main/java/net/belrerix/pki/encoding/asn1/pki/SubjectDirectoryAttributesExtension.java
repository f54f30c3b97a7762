/*
 * Holds the SEQUENCE OF Attribute used as the subject directory attributes extension. A new object
 * starts empty and grows through add, which appends each Attribute's ASN.1 form without checks.
 * decode parses bytes against the same type, and get rebuilds an Attribute from the stored
 * Sequence at an index.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/* 这是一个ASN.1集合类型(SequenceOf)的实例
ASN.1模板:
SubjectDirectoryAttributes ::= SEQUENCE OF Attribute
*/
public final class SubjectDirectoryAttributesExtension extends ExtensionObject{
	private static final SequenceOfType type=(SequenceOfType)ASN1TypeManager.getInstance().get("SubjectDirectoryAttributes");
	private SequenceOf attrs;
	public SubjectDirectoryAttributesExtension(){//"构造空对象"
		attrs=new SequenceOf(type);
	}
	private SubjectDirectoryAttributesExtension(byte[] bs) throws PkiException{
		attrs=(SequenceOf)ASN1Object.decode(bs,type);
		// An empty list is allowed while building but refused when decoding.
		if(attrs.size()==0)
			throw new PkiException("not AttributesExtension");
	}
	public static SubjectDirectoryAttributesExtension decode(byte[] bs) throws PkiException{
		return new SubjectDirectoryAttributesExtension(bs);
	}
	public static SequenceOfType getASN1Type(){
		return type;
	}
	public void add(Attribute attr) throws ASN1Exception{//只管添加无需检查
		attrs.add(attr.getASN1Object());
	}
	public Attribute get(int index) throws PkiException{
		return new Attribute((Sequence)attrs.get(index));
	}
	@Override
	public ASN1Object getASN1Object(){
		return attrs;
	}
	public int size(){
		return attrs.size();
	}
}
