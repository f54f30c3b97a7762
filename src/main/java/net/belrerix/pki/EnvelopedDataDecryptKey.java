package net.belrerix.pki;

/**
 * {@link DecryptKeyProvider} under the name that the native SignedAndEnvelopedData callback takes.
 */
public interface EnvelopedDataDecryptKey extends DecryptKeyProvider {
}
