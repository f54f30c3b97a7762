/*
 * Computes a digest through Hash.computeHash, returning an empty array on any exception.
 */
package net.belrerix.pki.ft3000gm.otg;

import net.belrerix.pki.Hash;

public class Util {

	public static byte[] hash(int algo, byte[] data) {
		try {
			return Hash.computeHash(algo, data);
		} catch (Exception x) {

		}
		return new byte[0];
	}
}
