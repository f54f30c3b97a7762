package net.belrerix.pki.encoding.asn1.pki;

/**
 * A name constraint the checker cannot evaluate (wrong subtree type, minimum/maximum out of range).
 */
public class UnsupportedNameConstraintsException extends NameConstraintsException {

	private static final long serialVersionUID = 1L;

	public UnsupportedNameConstraintsException(final String message) {
		super(message);
	}
}
