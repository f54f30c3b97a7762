package net.belrerix.pki;

/**
 * Checks a PIN against a device; verifyPassword reports its outcome as an int.
 */
public interface PwdVerifier {

	/**
	 * @return the password this verifier holds
	 */
	public String getPassword();

	/**
	 * Verify password: 1 when the device accepted it, else 0.
	 *
	 * @param dev
	 *            Card object for cryptographic operation.
	 * @param type
	 *            The type of PIN code.
	 * @param pwd
	 *            The PIN code.
	 */
	public int verifyPassword(GeneralDevice dev, int type, String pwd) throws CryptoException;

}
