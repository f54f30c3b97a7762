/*
 * Wraps a NameConstraints ASN.1 sequence, either built from permitted and excluded subtrees or
 * decoded from DER. Both subtree lists are stored as tagged values inside the sequence, and the
 * getters unwrap them by component name, returning null for a list that is absent.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * X509 NameConstraints扩展 <br/> 
 */
public final class NameConstraintsExtension extends ExtensionObject {

	/**
	 * The ASN.1 types are looked up once from the shared type manager when the class loads.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.
			getInstance().get("NameConstraints");

	private static final TaggedType permittedSubtreesType = 
			(TaggedType) ASN1TypeManager.
			getInstance().get("NameConstraints.permittedSubtrees");
	
	private static final TaggedType excludedSubtreesType = 
			(TaggedType) ASN1TypeManager.
			getInstance().get("NameConstraints.excludedSubtrees");
	
	private Sequence seq;

	/**
	 * 构造函数
	 * @param permittedSubtrees permitted子树 可以为空
	 * @param excludedSubtrees excluded子树 可以为空
	 * @throws PkiException 构造失败
	 */
	public NameConstraintsExtension(GeneralSubtrees permittedSubtrees,
			GeneralSubtrees excludedSubtrees)
			throws PkiException{	
		
		// With both arguments null the sequence is left empty; permitted subtrees are added before
		// excluded ones.
		seq = new Sequence(type);
		
		if (permittedSubtrees != null)
			seq.add(new TaggedValue(permittedSubtreesType,
					permittedSubtrees.getASN1Object()));
		
		if (excludedSubtrees != null)
			seq.add(new TaggedValue(excludedSubtreesType,
					excludedSubtrees.getASN1Object()));
	}
	
	/**
	 * 构造函数
	 * @param der DER编码数据
	 * @throws ASN1Exception DER编码数据非法
	 */
	private NameConstraintsExtension(byte[] der)
			throws ASN1Exception{
		// Decodes against the NameConstraints type; DER that fails to decode throws ASN1Exception.
		seq = (Sequence) ASN1Object.decode(der, type);
	}
	
	/**
	 * 从DER编码数据构造该对象
	 * @param der DER编码数据
	 * @return 构造的对象
	 * @throws ASN1Exception 数据非法
	 */
	static public NameConstraintsExtension decode(byte[] der)
			throws ASN1Exception {
		return new NameConstraintsExtension(der);
	}
	
	/**
	 * 获取该类型对应的ASN1类型
	 * @return 该类型对应的ASN1类型
	 */
	static public SequenceType getASN1Type(){
		return type;
	}
	
	@Override
	public ASN1Object getASN1Object() {
		return seq;
	}

	/**
	 * 获取该扩展定义的排除子树
	 * @return 	该扩展定义的排除子树<br/>
	 * 			null=未定义排除子树
	 * @throws PkiException 扩展非法
	 */
	public GeneralSubtrees getExcludedSubtrees() throws PkiException{
		// A component missing from the decoded or built sequence gives null rather than an empty
		// list.
		ASN1Object o = seq.get("excludedSubtrees");		
		if (o == null) 	
			return null;		
		// The tagged wrapper is removed and its inner SEQUENCE OF becomes the GeneralSubtrees.
		return new GeneralSubtrees(
				(SequenceOf)((TaggedValue) o).getInnerValue());
	}
	
	/**
	 * 获取该扩展定义的信任子树
	 * @return 	该扩展定义的信任子树<br/>
	 * 			null=未定义信任子树
	 * @throws PkiException 扩展非法
	 */
	public GeneralSubtrees getPermittedSubtrees() throws PkiException{
		ASN1Object o = seq.get("permittedSubtrees");		
		if (o == null) 	
			return null;		
		return new GeneralSubtrees(
				(SequenceOf)((TaggedValue) o).getInnerValue());
	}
}
