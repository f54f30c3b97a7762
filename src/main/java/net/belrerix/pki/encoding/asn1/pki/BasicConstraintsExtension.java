/*
 * Builds and reads the BasicConstraints extension value, a SEQUENCE of a cA flag and an optional
 * path length. Construction always adds the flag, and adds the length only for a CA with a
 * non-negative limit. Readers look fields up by name and report an absent length as -1 or null.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class BasicConstraintsExtension extends ExtensionObject
{
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("BasicConstraints");
	private Sequence seq;

	public BasicConstraintsExtension(boolean ca, int pathLenConstraint)
	{
		seq = new Sequence(BasicConstraintsExtension.type);
		if(ca)
		{
			seq.add(net.belrerix.pki.encoding.asn1.Boolean.True);
			// A negative pathLenConstraint means no limit and is left out. For example, (true, 0)
			// encodes TRUE,0 while (true, -1) encodes only TRUE.
			if(pathLenConstraint >= 0)
				seq.add(new net.belrerix.pki.encoding.asn1.Integer(pathLenConstraint));
		}
		else
		{
			seq.add(net.belrerix.pki.encoding.asn1.Boolean.False);
		}
	}

	private BasicConstraintsExtension(byte[] encode) throws ASN1Exception
	{
		seq = (Sequence) ASN1Object.decode(encode, type);
	}

	public static BasicConstraintsExtension decode(byte[] encode) throws ASN1Exception
	{
		return new BasicConstraintsExtension(encode);
	}

	public static SequenceType getASN1Type()
	{
		return BasicConstraintsExtension.type;
	}

	@Override
	public ASN1Object getASN1Object()
	{
		return seq;
	}

	/**
	 * -1 means "absent" here, so an encoded negative value is rejected rather than confused with
	 * it.
	 */
	public int getPathLenConstraint() throws PkiException
	{
		ASN1Object obj = seq.get("pathLenConstraint");
		if(obj == null)
			return -1;

		int i = ((net.belrerix.pki.encoding.asn1.Integer) obj).getIntegerValue();
		if(i < 0)
			throw new PkiException("PathLenConstraint < 0");

		return i;
	}

	/**
	 * Unlike getPathLenConstraint, this does no sign check and returns null when the length is
	 * absent.
	 */
	public BigInteger getPathLenConstraintValue()
	{
		ASN1Object obj = seq.get("pathLenConstraint");
		if(obj == null)
			return null;
		return ((net.belrerix.pki.encoding.asn1.Integer) obj).getValue();
	}

	public boolean isCA()
	{
		return ((net.belrerix.pki.encoding.asn1.Boolean)seq.get("cA")).isTrue();
	}
}
