package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.BelrerixKeyWrap;
import net.belrerix.pki.encoding.json.jose.IJWEKeyWrap;

/**
 * 密钥包装实现类
 */
public class BelrerixJWEKeyWrap implements IJWEKeyWrap {
	// jwe包装算法字符串转换为NetcaKeyWrap密钥算法
		private AlgorithmIdentifier getAlgoId(String keyUnwrapAlgo) throws PkiException
		{
			// A JWE "alg" name is mapped to an AES wrap OID by key size alone. PBES2 and ECDH-ES
			// names with the same size give the same OID as the plain KW name. Names must match
			// exactly, and any other name throws.
			String oid;
			if (keyUnwrapAlgo.equals("A128KW"))
				oid = "2.16.840.1.101.3.4.1.5"; //aes128-wrap;
			else if (keyUnwrapAlgo.equals("A192KW"))
				oid = "2.16.840.1.101.3.4.1.25"; //aes192-wrap
			else if (keyUnwrapAlgo.equals("A256KW"))
				oid = "2.16.840.1.101.3.4.1.45"; //aes256-wrap
			else if (keyUnwrapAlgo.equals("PBES2-HS256+A128KW"))
				oid = "2.16.840.1.101.3.4.1.5"; //aes128-wrap;
			else if (keyUnwrapAlgo.equals("PBES2-HS384+A192KW"))
				oid = "2.16.840.1.101.3.4.1.25"; //aes192-wrap
			else if (keyUnwrapAlgo.equals("PBES2-HS512+A256KW"))
				oid = "2.16.840.1.101.3.4.1.45"; //aes256-wrap
			else if (keyUnwrapAlgo.equals("ECDH-ES+A128KW"))
				oid = "2.16.840.1.101.3.4.1.5"; //aes128-wrap;
			else if (keyUnwrapAlgo.equals("ECDH-ES+A192KW"))
				oid = "2.16.840.1.101.3.4.1.25"; //aes192-wrap
			else if (keyUnwrapAlgo.equals("ECDH-ES+A256KW"))
				oid = "2.16.840.1.101.3.4.1.45"; //aes256-wrap
			else
				throw new PkiException("no support KeyUnwrap algo" + keyUnwrapAlgo);
			
			return AlgorithmIdentifier.CreateAlgorithmIdentifier(oid);
		}
		

		/**
		 * Wraps keyWrap with an AES key wrap. The AES size comes from keyUnwrapAlgo, and a new
		 * BelrerixKeyWrap is made for each call, so no state is kept between wraps.
		 */
		@Override
		public byte[] keywrap(String keyUnwrapAlgo, byte[] keyWrap, byte[] IV) throws PkiException {
			
			AlgorithmIdentifier algoId = getAlgoId(keyUnwrapAlgo);
			BelrerixKeyWrap netKeyWrap = new BelrerixKeyWrap();			
			return netKeyWrap.keywrap(algoId, keyWrap, IV);
		}

}
