/*
 * Mirrors the ServiceFlags test and debug flags; unsetTime, unlike them, is not final.
 */
package net.belrerix.pki.keyx.prefs;

import net.belrerix.pki.crypto.service.ServiceFlags;

public class SettingConstants {
    public static final Boolean testMode = ServiceFlags.testMode;
    public static final boolean debugMode = ServiceFlags.debugMode;
    public static long unsetTime = -5L;
}
