/*
 * Performs elliptic-curve key agreement with a key pair held in the keypair field. The pair is
 * either supplied at construction, after a check of its algorithm code, or made by
 * generateTempKeyPair, which returns the new public key. keyAgreement imports the peer's public
 * key onto the pair's device and runs ecDH or ecCDH according to the scheme OID. It throws if no
 * pair exists yet. free releases the held pair.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;

public class BelrerixKeyAgreement implements Freeable, IKeyAgreement
{
	/**
	 * Owned by this object: freed when replaced and in free; null until a pair is supplied or
	 * generated.
	 */
	private KeyPair keypair = null;

	public BelrerixKeyAgreement()
	{
	}

	public BelrerixKeyAgreement(KeyPair keypair) throws PkiException
	{
		int algo = keypair.getAlgorithm();
		// Only these three algorithm codes are accepted, and any other key pair is rejected before
		// dup is called.
		if (algo != 4 && algo != 20 && algo != 36)
			throw new UnsupportedException("unsupport keypair:" + algo);
		this.keypair = keypair.dup();
		if (this.keypair == null)
			throw new PkiException("keypair dup fail");
	}

	private int getCurve(AlgorithmIdentifier algoId) throws PkiException
	{
		ASN1Object param = algoId.getParam();
		if (param == null)
			throw new PkiException("no algo param");
		// Example: a parameter of "1.2.840.10045.3.1.7" yields Device.ECC_CURVE_P256, and an OID
		// outside the table throws UnsupportedException.
		String oid = ((ObjectIdentifier) param.to(ObjectIdentifierType.getInstance())).getString();
		if (oid.equals("1.2.840.10045.3.1.1"))
			return Device.ECC_CURVE_P192;
		else if (oid.equals("1.3.132.0.33"))
			return Device.ECC_CURVE_P224;
		else if (oid.equals("1.2.840.10045.3.1.7"))
			return Device.ECC_CURVE_P256;
		else if (oid.equals("1.3.132.0.34"))
			return Device.ECC_CURVE_P384;
		else if (oid.equals("1.3.132.0.35"))
			return Device.ECC_CURVE_P521;
		else if (oid.equals("1.3.36.3.3.2.8.1.1.3"))
			return Device.ECC_CURVE_BRAINPOOL_P192;
		else if (oid.equals("1.3.36.3.3.2.8.1.1.5"))
			return Device.ECC_CURVE_BRAINPOOL_P224;
		else if (oid.equals("1.3.36.3.3.2.8.1.1.7"))
			return Device.ECC_CURVE_BRAINPOOL_P256;
		else if (oid.equals("1.3.36.3.3.2.8.1.1.11"))
			return Device.ECC_CURVE_BRAINPOOL_P384;
		else if (oid.equals("1.3.36.3.3.2.8.1.1.13"))
			return Device.ECC_CURVE_BRAINPOOL_P512;
		else if (oid.equals("1.2.250.1.223.101.256.1"))
			return Device.ECC_CURVE_FRP256V1;
		else
			throw new UnsupportedException("unsupport curve:" + oid);
	}

	@Override
	public void free()
	{
		if (this.keypair != null)
			this.keypair.free();
	}

	@Override
	public PublicKey generateTempKeyPair(AlgorithmIdentifier algoId) throws PkiException 
	{		
		String oid = algoId.getOid();
		// Only these three algorithm OIDs pass; the curve still comes from the parameter, so any
		// of them can produce a pair on any listed curve.
		boolean match = oid.equals("1.2.840.10045.2.1") || oid.equals("1.3.132.1.12") ||
				oid.equals("1.3.132.1.13");
		
		if (!match)
			throw new UnsupportedException("unsupport algo:" + oid);
		int curve = this.getCurve(algoId);

		// The pseudo device is fetched for generation only, and the finally block frees it on
		// every path.
		Device device = Device.getPseudoDevice();
		if (device == null)
			throw new PkiException("getPseudoDevice fail");
		KeyPair keypair = null;
		try
		{
			keypair = device.generateTempECCKeyPair(curve);
			if (keypair == null)
				throw new PkiException("generateTempECCKeyPair fail");
			net.belrerix.pki.PublicKey publickey = keypair.getPublicKey();
			if (publickey == null)
			{
				// Each failure after generation frees the new pair here, because it is not yet
				// stored in the field where free would reach it.
				keypair.free();
				throw new PkiException("getPublicKey fail");
			}
			// The key is exported and decoded again to get this package's SubjectPublicKeyInfo
			// form; the library key is freed right after encode, before the result is checked.
			byte[] bytes = publickey.encode();
			publickey.free();
			if (bytes == null)
			{
				keypair.free();
				throw new PkiException("publicKey encode fail");
			}

			SubjectPublicKeyInfo spki = null;
			try
			{
				spki = SubjectPublicKeyInfo.decode(bytes);
			}
			catch(PkiException e)
			{
				keypair.free();
				throw e;
			}
			// The old pair is freed and replaced only after every step has succeeded, so a failed
			// call leaves the earlier pair in place.
			if (this.keypair != null)
				this.keypair.free();
			this.keypair = keypair;
			return spki.getPublicKey();
		}
		finally
		{
			device.free();
		}
	}

	@Override
	public byte[] keyAgreement(AlgorithmIdentifier algoId, PublicKey publickey) throws PkiException
	{
		if (this.keypair == null)
			throw new PkiException("no keypair");

		String oid = algoId.getOid();
		boolean ecdh;
		// The first group goes to ecDH and the second to ecCDH. These are the same OIDs that
		// BelrerixKDF pairs by scheme.
		if (oid.equals("1.3.133.16.840.63.0.2") || oid.equals("1.3.132.1.11.0") ||
				oid.equals("1.3.132.1.11.1") || oid.equals("1.3.132.1.11.2") ||
				oid.equals("1.3.132.1.11.3"))
			ecdh = true;
		else if (oid.equals("1.3.133.16.840.63.0.3") || oid.equals("1.3.132.1.14.0") ||
				oid.equals("1.3.132.1.14.1") || oid.equals("1.3.132.1.14.2") ||
				oid.equals("1.3.132.1.14.3"))
			ecdh = false;
		else
			throw new UnsupportedException("unknown keyagreement algo " + oid);

		// The peer key is passed as encoded SubjectPublicKeyInfo so that it can be imported on the
		// device holding the private key.
		byte[] bytes = publickey.toSubjectPublicKeyInfo().getASN1Object().encode();
		// The handle from getDevice is freed by the finally block right after import, whether or
		// not the import succeeds.
		Device device = this.keypair.getDevice();
		if (device == null)
			throw new PkiException("getDevice fail");
		net.belrerix.pki.PublicKey otherPublickey;
		try
		{
			otherPublickey = device.importSubjectPublicKeyInfo(bytes);
		}
		finally
		{
			device.free();
		}
		if (otherPublickey == null)
			throw new PkiException("importSubjectPublicKeyInfo fail");
		try
		{
			if (ecdh)
				return this.keypair.ecDH(otherPublickey);
			else
				return this.keypair.ecCDH(otherPublickey);
		}
		finally
		{
			// The imported peer key is freed after the agreement, including when ecDH or ecCDH
			// throws.
			otherPublickey.free();
		}
	}
}
