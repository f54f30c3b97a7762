/*
 * Builds and reads the AuthorityKeyIdentifier extension value, a SEQUENCE of three optional tagged
 * fields: key identifier, issuer names and issuer serial number. Both the building constructor and
 * the decoding path require at least one field and require issuer and serial number to appear
 * together. The getters can therefore treat each field on its own and return null when it is
 * absent. Fields are looked up by component name in the backing Sequence.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class AuthorityKeyIdentifierExtension extends ExtensionObject
{
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("AuthorityKeyIdentifier");
	/**
	 * These tagged component types wrap each field in its tag when building.
	 */
	private static final TaggedType keyIdentifierType = (TaggedType) ASN1TypeManager.getInstance().get("AuthorityKeyIdentifier.keyIdentifier");
	private static final TaggedType authorityCertIssuerType = (TaggedType) ASN1TypeManager.getInstance().get("AuthorityKeyIdentifier.authorityCertIssuer");
	private static final TaggedType authorityCertSerialNumberType = (TaggedType) ASN1TypeManager.getInstance().get("AuthorityKeyIdentifier.authorityCertSerialNumber");
	private Sequence seq;

	public AuthorityKeyIdentifierExtension(byte[] keyIdentifier, GeneralNames authorityCertIssuer, byte[] authorityCertSerialNumber) throws PkiException
	{
		// Example: (keyId, null, null) passes; (null, names, null) fails the pairing check below;
		// (null, null, null) fails here.
		if(keyIdentifier == null
			&& authorityCertIssuer == null
			&& authorityCertSerialNumber == null)
			throw new PkiException("keyIdentifier、authorityCertIssuer、authorityCertSerialNumber are all null");

		if(authorityCertIssuer == null && authorityCertSerialNumber != null)
			throw new PkiException("authorityCertIssuer、authorityCertSerialNumber must both be present or both be absent");
		else if(authorityCertIssuer != null && authorityCertSerialNumber == null)
			throw new PkiException("authorityCertIssuer、authorityCertSerialNumber must both be present or both be absent");

		seq = new Sequence(AuthorityKeyIdentifierExtension.type);
		// Fields are added in the fixed order of the three tagged types, skipping the absent ones.
		if(keyIdentifier != null)
			seq.add(new TaggedValue(AuthorityKeyIdentifierExtension.keyIdentifierType, new OctetString(keyIdentifier)));
		if(authorityCertIssuer != null)
			seq.add(new TaggedValue(AuthorityKeyIdentifierExtension.authorityCertIssuerType, authorityCertIssuer.getASN1Object()));
		if(authorityCertSerialNumber != null)
			seq.add(new TaggedValue(AuthorityKeyIdentifierExtension.authorityCertSerialNumberType, new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(authorityCertSerialNumber))));
	}

	private AuthorityKeyIdentifierExtension(byte[] encode) throws PkiException
	{
		seq = (Sequence) ASN1Object.decode(encode, type);
		// An empty SEQUENCE decodes without error, so emptiness is checked here to keep the same
		// rule as the building constructor.
		if(seq.size() == 0)
			throw new PkiException("keyIdentifier、authorityCertIssuer、authorityCertSerialNumber are all absent");

		ASN1Object certIssuer = seq.get("authorityCertIssuer");
		ASN1Object certSerialNumber = seq.get("authorityCertSerialNumber");
		if(certIssuer == null && certSerialNumber != null)
			throw new PkiException("authorityCertIssuer、authorityCertSerialNumber must both be present or both be absent");
		else if(certIssuer != null && certSerialNumber == null)
			throw new PkiException("authorityCertIssuer、authorityCertSerialNumber must both be present or both be absent");
	}

	public static AuthorityKeyIdentifierExtension decode(byte[] encode) throws PkiException
	{
		return new AuthorityKeyIdentifierExtension(encode);
	}

	public static SequenceType getASN1Type()
	{
		return AuthorityKeyIdentifierExtension.type;
	}

	@Override
	public ASN1Object getASN1Object()
	{
		return seq;
	}

	public GeneralNames getAuthorityCertIssuer() throws PkiException
	{
		ASN1Object obj = seq.get("authorityCertIssuer");
		if(obj == null)
			return null;

		// The tag is stripped with getInnerValue before the names are wrapped.
		return new GeneralNames((SequenceOf)((TaggedValue)obj).getInnerValue());
	}

	public byte[] getAuthorityCertSerialNumber()
	{
		ASN1Object obj = seq.get("authorityCertSerialNumber");
		if(obj == null)
			return null;
		// Returns the Integer's content bytes rather than a BigInteger, matching the byte[]
		// parameter of the constructor.
		return ((net.belrerix.pki.encoding.asn1.Integer)((TaggedValue) obj).getInnerValue()).getContentEncode();
	}

	public byte[] getKeyIdentifier()
	{
		ASN1Object obj = seq.get("keyIdentifier");
		if(obj == null)
			return null;
		return ((OctetString)((TaggedValue)obj).getInnerValue()).getValue();
	}
}
