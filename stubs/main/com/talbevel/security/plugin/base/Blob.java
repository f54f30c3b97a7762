// Stand-in for the mToken SOF SDK, which can't be had: answers through the in-memory software token (the base of its key blobs).
package com.talbevel.security.plugin.base;

/** A key structure in the SDK's byte layout (see ECCPublicKeyBlob). */
public abstract class Blob {
    public abstract byte[] getEncode();
}
