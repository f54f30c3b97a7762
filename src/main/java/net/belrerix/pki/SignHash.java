/*
 * Signs data with the private key matching a given certificate.
 */
package net.belrerix.pki;

public interface SignHash {

	public byte[] sign(Certificate cert, int signAlgorithm, Object param, byte[] data) throws PkiException;

}
