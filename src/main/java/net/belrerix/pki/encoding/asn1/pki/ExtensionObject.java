package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;

/**
 * 证书扩展值的基类。Each subclass wraps the decoded value of one kind of extension (the content of
 * extnValue); Extension.getExtensionObject picks the subclass.
 */
public abstract class ExtensionObject {

	/**
	 * @return 扩展值的ASN1对象，其DER编码即extnValue的内容
	 */
	public abstract ASN1Object getASN1Object() throws PkiException;
}
