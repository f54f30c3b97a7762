/*
 * Supplies error message text through a single getter.
 */
package net.belrerix.pki;

public interface ErrorMessageProvider {

	String getErrorMessage();

}
