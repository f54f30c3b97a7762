/*
 * Lets an object release what it holds through one free method.
 */
package net.belrerix.pki;

public interface Freeable  {
	
	void free();

}
