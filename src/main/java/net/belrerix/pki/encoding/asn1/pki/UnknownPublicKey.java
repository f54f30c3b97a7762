/*
 * Holds a SubjectPublicKeyInfo without parsing it and returns that same reference.
 */
package net.belrerix.pki.encoding.asn1.pki;

public final class UnknownPublicKey extends PublicKey {

	private SubjectPublicKeyInfo pubkey;

	public UnknownPublicKey(SubjectPublicKeyInfo info) {
		this.pubkey = info;
	}

	@Override
	public SubjectPublicKeyInfo toSubjectPublicKeyInfo() {
		return pubkey;
	}

}
