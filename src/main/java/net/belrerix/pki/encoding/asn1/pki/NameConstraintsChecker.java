package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 权限子树约束校验器<br/>
 * 该校验器是NameConstraintListChecker的成员
 * @see NameConstraintListChecker
 */
public interface NameConstraintsChecker {
	/**
	 * 检查证书是否满足给定的权限子树
	 * @param isTrustedTree true=权限子树由受信任的锚定义的　false=权限子树由中间证书定义
	 * @param trustedSubtree 权限子树定义  一般定义为GeneralSubtree[1]
	 * @param subjectAlternativeNames 使用者可选名称
	 * @param subjectDN 使用者名称
	 * @return 是否满足权限子树约束
	 * @throws PkiException 证书无效  证书格式错误或包含非法信息
	 */
	boolean check(boolean isTrustedTree,
			GeneralSubtree[] trustedSubtree,
			GeneralNames subjectAlternativeNames,
			X500Name subjectDN)
			throws PkiException;
	
	/**
	 * 检查该校验器是否可以用于指定的子树名称检查
	 * @param trustedSubtree 权限子树定义
	 * @return 是否用于检查
	 */
	boolean match(GeneralSubtree trustedSubtree);
}
