package net.belrerix.pki;

/**
 * Checks a PIN against a device; probe reports its outcome as an int.
 */
public interface PwdVerifier {

	/**
	 * @return the name of this verifier
	 */
	public String getName();

	/**
	 * Verify password.
	 *
	 * @param dev
	 *            Card object for cryptographic operation.
	 * @param type
	 *            The type of PIN code.
	 * @param pwd
	 *            The PIN code.
	 */
	public int probe(GeneralDevice dev, int type, String pwd);

}
