/*
 * Applies URI name constraints to certificate names. The public check tests each URI entry of the
 * names against every URI subtree through the private check, which parses the URI and compares its
 * host with the constraint. A constraint starting with '.' matches any host ending in it; any
 * other constraint must equal the host, ignoring case. The private check returns permitted on a
 * match and its negation otherwise, so true means the name satisfies that subtree.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.net.URI;
import java.net.URISyntaxException;

import net.belrerix.pki.PkiException;

public class UniformResourceIdentifierConstraintsChecker
		implements NameConstraintsChecker {

	private UniformResourceIdentifierConstraintsChecker() {
	}

	private boolean check(boolean permitted, String constraint, String value)
			throws PkiException {
		// An empty constraint is rejected before the value is parsed, so a bad constraint fails
		// even when the URI is also bad.
		if (constraint.length() == 0) {
			throw new NameConstraintsException("bad uri constraint");
		}
		URI uri;
		try {
			uri = new URI(value);
		} catch (URISyntaxException e) {
			throw new PkiException("bad uri,error msg:" + e.getMessage());
		}
		String host = uri.getHost();
		// A URI with no host, or with an IP literal host, never satisfies a subtree; for excluded
		// subtrees this makes the outer check fail at once.
		if (host == null) {
			return false;
		}
		if (this.hostIsIp(host)) {
			return false;
		}

		int c0 = constraint.charAt(0);
		if (c0 == '.') {
			String hostlow = host.toLowerCase();
			String conslow = constraint.toLowerCase();
			int index = hostlow.lastIndexOf(conslow);
			if (index == 0) {
				throw new PkiException("bad uri host name part,begin with .");
			}
			// 约束必须是主机名的后缀
			if (index != -1 && index + conslow.length() == hostlow.length()) {

				return permitted;

			}
			return !permitted;
		} else {
			if (constraint.equalsIgnoreCase(host)) {
				if (permitted) {
					return true;
				} else {
					return false;
				}
			}
			// 非 permitted 时,一旦匹配不满足constraint,返回true(表示满足constraint)
			// 是permitted 时,返回false
			return !permitted;
		}
	}

	public static UniformResourceIdentifierConstraintsChecker getInstance() {
		return new UniformResourceIdentifierConstraintsChecker();
	}

	private boolean hostIsIp(String host) {
		if (host.length() > 2) {
			// A bracketed host is an IPv6 literal; the regex catches dotted four-part numeric
			// hosts.
			if (host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']') {
				return true;
			}
		}
		if (host.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
			return true;
		}
		return false;
	}

	// 类型 6 为 uniformResourceIdentifier
	@Override
	public boolean check(boolean permitted, GeneralSubtree[] subtrees,
			GeneralNames names, X500Name subjectX500Name) throws PkiException {

		if (names == null) {
			return true;
		}
		int size = names.size();
		for (int i = 0; i < size; i++) {
			GeneralName gn = names.get(i);
			if (gn.getType() != GeneralName.URI_TYPE) {
				continue;
			}

			String uri = gn.getURI();

			boolean match = false;
			for (GeneralSubtree subtree : subtrees) {
				GeneralName name = subtree.getBase();
				if (name.getType() == GeneralName.URI_TYPE) {
					String nameConstraint = name.getURI();
					boolean matchN = this.check(permitted, nameConstraint, uri);
					// For permitted subtrees, one match is enough. For excluded subtrees, any
					// subtree the URI falls under rejects the names at once.
					if (matchN) {
						match = true;
					} else {
						// 只要有一个不满足,就退出.
						if (!permitted) {
							return false;
						}
					}
				} else {
					throw new UnsupportedNameConstraintsException(
							"subtree not uri");
				}

			}
			if (!match) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean match(GeneralSubtree name) {
		try{
			if (name.getBase().getType() == GeneralName.URI_TYPE) {
				return true;
			}
			return false;
		}catch(PkiException e){
			return false;
		}
	}

}
