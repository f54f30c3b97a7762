package net.belrerix.pki.talbevel3000.tf;

/**
 * Plain holder of package-private fields, defaulting to zero or null.
 */
public class KeyPairData {
	String name = null;
	int type = 0;
	int flag = 0;
	byte[] publicKey = null;
	int algorithm = 0;
	byte[] certificate = null;
	int length = 0;
	byte[] data = null;
	int index = 0;
	byte[] signature = null;
}
