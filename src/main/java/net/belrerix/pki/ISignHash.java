package net.belrerix.pki;

/**
 * {@link SignHash} under the name that the native SignedAndEnvelopedData callback takes.
 */
public interface ISignHash extends SignHash {
}
