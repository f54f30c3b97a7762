// Stand-in for the mToken SOF SDK, which can't be had: answers through the in-memory software token (the SDK's plug-in failure).
package com.talbevel.security.plugin.base;

/** A driver or device-manager failure of the SDK. */
public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }
}
