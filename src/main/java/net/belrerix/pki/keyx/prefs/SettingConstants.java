package net.belrerix.pki.keyx.prefs;

import net.belrerix.pki.crypto.service.ServiceFlags;

/**
 * Both flags are copied from ServiceFlags once, when this class initializes.
 */
public class SettingConstants {
    public static final Boolean sharedFlagBoxed = ServiceFlags.testMode;
    public static final boolean sharedFlag = ServiceFlags.debugMode;
    public static long unsetTime = -5L;
}
