package com.zenlevex.impl.ftnative;

/**
 * An int out-parameter of the FTNativeAPI calls: the native code writes the result into value.
 */
public class FT_Integer {
    public int value;
}
