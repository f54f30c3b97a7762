/*
 * Plain holder for one key record built by Gm3000Token.listKeys.
 */
package net.belrerix.pki.talbevel3000.tf;

public class KeyEntry
{
	String name = null;
	String label = null;
	int type = -1;
	int keyLength = -1;
	int algorithm = -1;
	byte[] data = null;
}
