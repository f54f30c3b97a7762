/*
 * Sends verbose messages to Android's log when debugEnabled was true at the moment Logger was
 * initialized.
 */
package com.zenlevex.util;

import android.util.Log;

public class Logger {
  private static boolean enabled = LogConfig.debugEnabled;

  public static void logVerbose(String tag, String msg) {
    if (enabled) {
      Log.v(tag, msg);
    }
  }

}
