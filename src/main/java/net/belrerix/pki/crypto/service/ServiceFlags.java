/*
 * Two Boolean constants, testMode and debugMode, both set to false.
 */
package net.belrerix.pki.crypto.service;

public final class ServiceFlags {
    public static final Boolean testMode = false;
    public static final Boolean debugMode = false;
}
