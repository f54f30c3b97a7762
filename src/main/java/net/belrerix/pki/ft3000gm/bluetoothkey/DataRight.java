/*
 * Read and write access rights for a data object, both defaulting to 0x10.
 */
package net.belrerix.pki.ft3000gm.bluetoothkey;

public class DataRight {
	byte readRight;
	byte writeRight;

	public DataRight() {
		readRight = 0x10;
		writeRight = 0x10;
	}
}
