/*
 * Holds one key pair's name, type, and sign and exchange keys and certificates, as package-private
 * fields.
 */
package net.belrerix.pki.talbevel3000.tf;

public class KeyPairData {
	String name = null;
	int type = 0;
	int signKeyLen = 0;
	byte[] signKey = null;
	int signCertFlag = 0;
	byte[] signCert = null;
	int exchKeyLen = 0;
	byte[] exchKey = null;
	int exchCertFlag = 0;
	byte[] exchCert = null;
}
