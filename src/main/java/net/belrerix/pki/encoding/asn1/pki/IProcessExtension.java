/*
 * Handlers report, by OID, whether they take an extension, then process it at an index within a
 * certificate chain.
 */
package net.belrerix.pki.encoding.asn1.pki;

public interface IProcessExtension
{
	public boolean canProcess(String oid);
	public void process(Extension ext, X509Certificate[] certchain, int index);
}
