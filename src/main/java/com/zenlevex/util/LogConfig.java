/*
 * Static logging settings shared across the app; of these, Logger reads only debugEnabled, which
 * defaults to false.
 */
package com.zenlevex.util;

public class LogConfig {
    public static String version = "2.0.3.1";

    public static boolean debugEnabled;

    public static boolean logEnabled = true;

    public static int levelVerbose = 2;

    public static int levelDebug = 2;

    public static int levelInfo = 3;

    public static int levelWarn = 4;

    public static int levelError = 5;

}
