/*
 * Empty public callback interface with no methods declared.
 */
package net.belrerix.pki;

public interface SignCallback {

}
