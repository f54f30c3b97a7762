/*
 * Callback that receives the running total of bytes processed so far, as copyWithDigest reports
 * after each chunk.
 */
package net.belrerix.pki.keyx.error;

public interface ProgressListener {
    void onProgress(long process);
}
