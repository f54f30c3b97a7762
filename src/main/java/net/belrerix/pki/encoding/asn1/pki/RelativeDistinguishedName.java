/*
 * Wraps an RDN, a set of AttributeTypeAndValue entries checked against the registered type, and
 * renders it as part of an LDAP-style name string. Entries are read by index, and each one writes
 * its own text into a shared StringBuilder.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Map;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

/**
 * RelativeDistinguishedName ::= SET SIZE (1..MAX) OF AttributeTypeAndValue
 */
public final class RelativeDistinguishedName {

	private static final SetOfType type = (SetOfType) ASN1TypeManager.getInstance().get("RelativeDistinguishedName");

	private SetOf set;

	public RelativeDistinguishedName(SetOf set) throws PkiException {
		if (!type.match(set))
			throw new PkiException("not RelativeDistinguishedName");
		this.set = set;
	}

	public static SetOfType getASN1Type() {
		return type;
	}

	public AttributeTypeAndValue get(int index) throws PkiException {
		return new AttributeTypeAndValue((Sequence) set.get(index));
	}

	public SetOf getASN1Object() {
		return set;
	}

	/**
	 * Multi-valued RDNs join their attributes with '+', as RFC 4514 writes them.
	 */
	void getLdapName(StringBuilder sb, Map<String, String> map) throws ASN1Exception {
		// A '+' goes before every entry except the first, so two entries yield "first+second" with
		// no trailing separator.
		for (int i = 0; i < set.size(); i++) {
			if (i > 0)
				sb.append("+");
			try {
				get(i).getLdapName(sb, map);
			} catch (ASN1Exception e) {
				throw e;
			} catch (PkiException e) {
				// Other PkiExceptions are rewrapped, keeping only the message, so callers see the
				// ASN1Exception that the signature declares.
				throw new ASN1Exception(e.getMessage());
			}
		}
	}
}
