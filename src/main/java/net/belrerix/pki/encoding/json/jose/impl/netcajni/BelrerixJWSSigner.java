/*
 * Produces JWS signatures with a private key duplicated from the caller's and owned by this object
 * until free(). PS names build a Signature from PSS parameters. Other names map through getAlgo to
 * a Signature code, and unknown names throw. ES and SM2 results, which come out as DER, are
 * re-encoded into the fixed-width form sized by curve bits. The Signature is freed after every
 * call.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.Hash;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RsaPssParam;
import net.belrerix.pki.Signature;
import net.belrerix.pki.encoding.asn1.pki.ECDSASigValue;
import net.belrerix.pki.encoding.json.jose.IJWSSign;

public class BelrerixJWSSigner implements Freeable,IJWSSign{
	private KeyPair keypair;
	public BelrerixJWSSigner(KeyPair private_key) throws PkiException {
		
		// Keeps its own duplicate so the caller may free the original. Because of that, free()
		// releases only this copy.
		this.keypair = private_key.dup();
		if(keypair == null)
		{
			throw new PkiException("keypair dup fail");
		}
	}

	/**
	 * BelrerixJWSVerifier also uses this mapping. Any unlisted name returns -1, including the PS
	 * names, which sign() handles before calling this.
	 */
	static int getAlgo(String jwsalgo)
	{
		int algo;
		if(jwsalgo.equals("RS256"))
		{
			algo = Signature.SHA256WITHRSA;
		}
		else if(jwsalgo.equals("RS384"))
		{
			algo = Signature.SHA384WITHRSA;
		}
		else if(jwsalgo.equals("RS512"))
		{
			algo = Signature.SHA512WITHRSA;
		}
		else if(jwsalgo.equals("ES256"))
		{
			algo = Signature.ECDSAWITHSHA256;
		}
		else if(jwsalgo.equals("ES384"))
		{
			algo = Signature.ECDSAWITHSHA384;
		}
		else if(jwsalgo.equals("ES512"))
		{
			algo = Signature.ECDSAWITHSHA512;
		}
		else if(jwsalgo.equals("SM2_1"))
		{
			algo = Signature.SM3WITHSM2;
		}
		else
		{
			algo = -1;
		}
		return algo;
	}
	@Override
	public void free() {
		keypair.free();
	}
	@Override
	public byte[] sign(String jwsalgo, byte[] indata, int offset, int inlen) throws PkiException {

		Signature sign = null;
		byte[] sigout = null;
		// 0 returns the signer's output as is (RS names), 1 is PSS, and 2 to 4 select the curve
		// size used to re-encode an ECDSA or SM2 result.
		byte jwsSigAlgo = 0;//需要判断0为默认
		if(jwsalgo.equals("PS256")){
			// Each PS name's three parameters must equal the values BelrerixJWSVerifier uses for that
			// name.
			sign = new Signature(new RsaPssParam(Hash.SHA256, 3, 32), keypair);
			jwsSigAlgo = 1;//RSASSA-PSS
		}
		else if(jwsalgo.equals("PS384")){
			sign = new Signature(new RsaPssParam(Hash.SHA384, 4, 48), keypair);
			jwsSigAlgo = 1;//RSASSA-PSS
		}
		else if(jwsalgo.equals("PS512")){
			sign = new Signature(new RsaPssParam(Hash.SHA512, 5, 64), keypair);
			jwsSigAlgo = 1;//RSASSA-PSS
		}
		else
		{
			// Only non-PS names reach here. An unknown one throws before any Signature is made, so
			// sign is never null in the try below.
			int algo = getAlgo(jwsalgo);
			if(algo < 0)
			{
				throw new PkiException("unknown signature algorithm " + jwsalgo);
			}
			// ECDSA/SM2签名结果需转换为非ASN.1编码，按曲线位数区分
			if(jwsalgo.equals("ES256") || jwsalgo.equals("SM2_1"))
				jwsSigAlgo = 2;
			else if(jwsalgo.equals("ES384"))
				jwsSigAlgo = 3;
			else if(jwsalgo.equals("ES512"))
				jwsSigAlgo = 4;
			// The same keypair is used for every call, and the Signature is created fresh and
			// freed in the finally block.
			sign = new Signature(algo, keypair);
		}
		try{

			if(jwsSigAlgo == 1)
			{
				sign.update(indata, offset, inlen);
				sigout = sign.sign();
			}
			else
			{
				sign.update(indata, offset, inlen);
				sigout = sign.sign();
				// Example: ES384 sets 3, so the DER signature is decoded and re-encoded with 384
				// bits. ES512 uses 521 because its curve is P-521, and SM2_1 shares 256 with
				// ES256.
				if (jwsSigAlgo == 2)
					sigout = ECDSASigValue.decode(sigout).encodeNonASN1(256);
				else if (jwsSigAlgo == 3)
					sigout = ECDSASigValue.decode(sigout).encodeNonASN1(384);
				else if (jwsSigAlgo == 4)
					sigout = ECDSASigValue.decode(sigout).encodeNonASN1(521);//521

				
			}
			
		}finally{
			// Runs even when signing or re-encoding throws.
			sign.free();
		}
		
		return sigout;
	}
}
