/*
 * Combines several name-constraint checkers into one: check runs each member whose match accepts
 * the first subtree and stops at the first member that rejects, while match succeeds when any
 * member matches. BaseChecker fills a list with five standard checkers.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;

/**
 * 权限子树约束校验器列表<br/>
 * 该校验器是NameConstraintsChecker集合
 * 
 */
public class NameConstraintListChecker implements NameConstraintsChecker{
	
	private ArrayList<NameConstraintsChecker> list
		= new ArrayList<NameConstraintsChecker>();

	/**
	 * 返回仅包含基础校验器的校验列表
	 * @return 基础校验器列表
	 */
	public static NameConstraintListChecker BaseChecker(){
		NameConstraintListChecker list =
		    		new NameConstraintListChecker();
		    	
		    		list.add(DirectoryNameConstraintsChecker.getInstance());
		    		list.add(IPAddressConstraintsChecker.getInstance());
		    		list.add(UniformResourceIdentifierConstraintsChecker
		    				.getInstance());
		    		list.add(DnsNameConstraintsChecker.getInstance());
		    		list.add(Rfc822NameConstraintsChecker.getInstance());
		    	return list;		    
	}
	
	/**
	 * 增加校验器成员
	 * @param checker 校验器
	 */
	public void add(NameConstraintsChecker checker) {		
		list.add(checker);
	}

	@Override
	public boolean check(boolean isTrustedTree,
			GeneralSubtree[] trustedSubtree,
			GeneralNames subjectAlternativeNames,
			X500Name subjectDN)
			throws PkiException {
		for (NameConstraintsChecker c : list) {
			// trustedSubtree must hold at least one element, and only element 0 selects checkers;
			// if no member matches it, the result is true.
			if (c.match(trustedSubtree[0])) {
				if (!c.check(isTrustedTree,
						trustedSubtree,
						subjectAlternativeNames,
						subjectDN)) {
					return false;
				}
			}			
		}		
		return true;
	}

	@Override
	public boolean match(GeneralSubtree trustedSubtree) {
		for (NameConstraintsChecker c : list) {
			if (c.match(trustedSubtree)) {
				return true;
			}
		}
		return false;
	}	
}
