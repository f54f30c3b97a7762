/*
 * Unwraps a content key for JWE by mapping the key-management name to a key-wrap identifier and
 * calling a native BelrerixKeyUnwrap. This class does no key derivation, so for the PBES2 and
 * ECDH-ES names the caller must pass the already derived key as kek.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.BelrerixKeyUnwrap;
import net.belrerix.pki.encoding.json.jose.IJWEKeyUnwarp;

/**
 * IJWEKeyUnwarp基于NetcaJNI API实现
 */
public class BelrerixJWEKeyUnwrap implements IJWEKeyUnwarp {
	/**
	 * Nine names collapse onto three identifiers according to the key size in the name: the 128
	 * names share one identifier, the 192 names another, and the 256 names a third. For example,
	 * PBES2-HS384+A192KW and A192KW unwrap the same way.
	 */
	private AlgorithmIdentifier getAlgoId(String algo) throws PkiException
	{
		String oid = "";
		if(algo.equals("A128KW")) {
			oid = "2.16.840.1.101.3.4.1.5";
		} else if(algo.equals("A192KW")) {
			oid = "2.16.840.1.101.3.4.1.25";
		} else if(algo.equals("A256KW")) {
			oid = "2.16.840.1.101.3.4.1.45";
		} else if(algo.equals("PBES2-HS256+A128KW")) {
			oid = "2.16.840.1.101.3.4.1.5";
		} else if(algo.equals("PBES2-HS384+A192KW")) {
			oid = "2.16.840.1.101.3.4.1.25";
		} else if(algo.equals("PBES2-HS512+A256KW")) {
			oid = "2.16.840.1.101.3.4.1.45";
		} else if(algo.equals("ECDH-ES+A128KW")) {
			oid = "2.16.840.1.101.3.4.1.5";
		} else if(algo.equals("ECDH-ES+A192KW")) {
			oid = "2.16.840.1.101.3.4.1.25";
		} else if(algo.equals("ECDH-ES+A256KW")) {
			oid = "2.16.840.1.101.3.4.1.45";
		} else {
			throw new PkiException("no support KeyUnwrap algo" + algo);
		}
		return AlgorithmIdentifier.CreateAlgorithmIdentifier(oid);
	}
	
	@Override
	public byte[] keyunwrap(String algo, byte[] kek, byte[] wrappedKey) throws PkiException {
		AlgorithmIdentifier algoId = getAlgoId(algo);
		// A new unwrapper is created on every call.
		return new BelrerixKeyUnwrap().keyunwrap(algoId, kek, wrappedKey);
	}
}
