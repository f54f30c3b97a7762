/*
 * Builds and reads the SCVP validation policy response, a long sequence of server capabilities,
 * supported algorithms and default values. The building constructor adds the field values to a
 * Sequence in schema order and wraps it in an ASN1Data under the type name. Nodes adopted after a
 * schema check and nodes decoded from DER are wrapped the same way. Getters then look up fields by
 * name through that ASN1Data, so optional fields that were never added come back as null. List
 * fields are converted to new Java lists on each call.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

public final class ValPolResponse
{
	/**
	 * 对象标识符: 1.2.840.113549.1.9.16.1.13
	 */
	public static final String OID = "1.2.840.113549.1.9.16.1.13";

	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance()
			.get("SCVPValPolResponse");

	/**
	 * These are the values meant for responseTypes, which is encoded as an ENUMERATED. The
	 * constructor does not check that its argument is one of them.
	 */
	public static final int RESPONSE_TYPES_CACHED_ONLY = 0;
	public static final int RESPONSE_TYPES_NON_CACHED_ONLY = 1;
	public static final int RESPONSE_TYPES_CACHED_AND_NON_CACHED = 2;

	/**
	 * Single holder for the node. Every getter resolves its field by name through this wrapper
	 * rather than by position.
	 */
	private ASN1Data data;

	public ValPolResponse(int maxCVRequestVersion, int maxVPRequestVersion, int vpResponseVersion,
			byte[] serverConfigurationID, Date thisUpdate, Date nextUpdate,
			CertChecks supportedChecks, WantBack wantBacks, List<String> validationPolicies,
			List<String> validationAlgs, List<String> authPolicies, int responseTypes,
			ValidationPolicy defaultPolicyValues, BitString revocationInfoTypes,
			List<AlgorithmIdentifier> signatureGeneration,
			List<AlgorithmIdentifier> signatureVerification, List<String> hashAlgorithms,
			List<KeyAgreePublicKey> serverPublicKeys, int clockSkew, byte[] requestNonce)
			throws PkiException
	{
		// The Date arguments are converted to GeneralizedTime before delegating. A null nextUpdate
		// stays null, so that field is left out, while a null thisUpdate reaches the null check in
		// the delegate and is rejected.
		this(maxCVRequestVersion, maxVPRequestVersion, vpResponseVersion, serverConfigurationID,
				null == thisUpdate ? null : new GeneralizedTime(thisUpdate), null == nextUpdate
						? null : new GeneralizedTime(nextUpdate), supportedChecks, wantBacks,
				validationPolicies, validationAlgs, authPolicies, responseTypes,
				defaultPolicyValues, revocationInfoTypes, signatureGeneration,
				signatureVerification, hashAlgorithms, serverPublicKeys, clockSkew, requestNonce);
	}

	public ValPolResponse(int maxCVRequestVersion, int maxVPRequestVersion, int vpResponseVersion,
			byte[] serverConfigurationID, GeneralizedTime thisUpdate, GeneralizedTime nextUpdate,
			CertChecks supportedChecks, WantBack wantBacks, List<String> validationPolicies,
			List<String> validationAlgs, List<String> authPolicies, int responseTypes,
			ValidationPolicy defaultPolicyValues, BitString revocationInfoTypes,
			List<AlgorithmIdentifier> signatureGeneration,
			List<AlgorithmIdentifier> signatureVerification, List<String> hashAlgorithms,
			List<KeyAgreePublicKey> serverPublicKeys, int clockSkew, byte[] requestNonce)
			throws PkiException
	{
		// Every required reference argument is checked before any encoding starts, and
		// hashAlgorithms must also hold at least one OID. serverPublicKeys, nextUpdate and
		// requestNonce may be null.
		if (null == serverConfigurationID)
		{
			throw new PkiException("serverConfigurationID is NULL");
		}

		if (null == thisUpdate)
		{
			throw new PkiException("thisUpdate is NULL");
		}

		if (null == supportedChecks)
		{
			throw new PkiException("supportedChecks is NULL");
		}

		if (null == wantBacks)
		{
			throw new PkiException("supportedWantBacks is NULL");
		}

		if (null == validationPolicies)
		{
			throw new PkiException("validationPolicies is NULL");
		}

		if (null == validationAlgs)
		{
			throw new PkiException("validationAlgs is NULL");
		}

		if (null == authPolicies)
		{
			throw new PkiException("authPolicies is NULL");
		}

		if (null == defaultPolicyValues)
		{
			throw new PkiException("defaultPolicyValues is NULL");
		}

		if (null == revocationInfoTypes)
		{
			throw new PkiException("revocationInfoTypes is NULL");
		}

		if (null == signatureVerification)
		{
			throw new PkiException("signatureVerification is NULL");
		}

		if (null == signatureGeneration)
		{
			throw new PkiException("signatureGeneration is NULL");
		}

		if (null == hashAlgorithms)
		{
			throw new PkiException("hashAlgorithms is NULL");
		}
		else if (hashAlgorithms.size() == 0)
		{
			throw new PkiException("hashAlgorithms is empty");
		}

		// Fields are added strictly in schema order. Optional fields are skipped rather than added
		// as null.
		Sequence seq = new Sequence(type);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(maxCVRequestVersion));
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(maxVPRequestVersion));
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(vpResponseVersion));
		// The configuration ID bytes are read as a signed big-endian number. For example, {0x00,
		// 0x01} becomes 1, and getServerConfigurationID then returns {0x01}; {0x80} becomes -128.
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(serverConfigurationID)));
		seq.add(thisUpdate);
		if (null != nextUpdate)
		{
			seq.add(nextUpdate);
		}
		seq.add(supportedChecks.getASN1Object());
		seq.add(wantBacks.getASN1Object());
		// The three policy lists may be empty and are encoded as plain sequences of OIDs.
		seq.add(buildOidList(true, validationPolicies));
		seq.add(buildOidList(true, validationAlgs));
		seq.add(buildOidList(true, authPolicies));
		seq.add(new Enumerated(responseTypes));
		seq.add(defaultPolicyValues.getASN1Object());
		seq.add(revocationInfoTypes);
		seq.add(buildAlgorithmIdentifierList(signatureGeneration));
		seq.add(buildAlgorithmIdentifierList(signatureVerification));
		// Only hashAlgorithms is built with allowEmpty false, which agrees with the non-empty
		// check above.
		seq.add(buildOidList(false, hashAlgorithms));
		if (null != serverPublicKeys)
		{
			seq.add(buildKeyAgreePublicKeyList(serverPublicKeys));
		}
		// clockSkew is always written here, although getClockSkew returns 10 for nodes where the
		// field is absent.
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(clockSkew));
		if (null != requestNonce)
		{
			seq.add(new OctetString(requestNonce));
		}

		data = new ASN1Data("SCVPValPolResponse", seq);
	}

	public ValPolResponse(Sequence seq) throws PkiException
	{
		if (!type.match(seq))
			throw new PkiException("bad CVRequest");

		data = new ASN1Data("SCVPValPolResponse", seq);
	}

	private ValPolResponse(byte[] data) throws ASN1Exception
	{
		Sequence seq = (Sequence)ASN1Object.decode(data, type);
		this.data = new ASN1Data("SCVPValPolResponse", seq);
	}

	private SequenceOf buildAlgorithmIdentifierList(List<AlgorithmIdentifier> algList)
			throws ASN1Exception
	{
		// A new SEQUENCE OF type is made from the registered AlgorithmIdentifier element type on
		// each call, and the elements keep their list order.
		SequenceOf seqOf = new SequenceOf(new SequenceOfType(ASN1TypeManager.getInstance().get(
				"AlgorithmIdentifier")));
		for (Iterator<AlgorithmIdentifier> i = algList.iterator(); i.hasNext();)
		{
			AlgorithmIdentifier alg = i.next();
			seqOf.add(alg.getASN1Object());
		}

		return seqOf;
	}

	private SequenceOf buildKeyAgreePublicKeyList(List<KeyAgreePublicKey> keyList)
			throws ASN1Exception
	{
		// This local type hides the class's static type field. Unlike the other lists, it comes
		// from a type registered under the field's own dotted name.
		SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance().get(
				"SCVPValPolResponse.serverPublicKeys");
		SequenceOf seqOf = new SequenceOf(type);
		for (Iterator<KeyAgreePublicKey> i = keyList.iterator(); i.hasNext();)
		{
			KeyAgreePublicKey k = i.next();
			seqOf.add(k.getASN1Object());
		}

		return seqOf;
	}

	/**
	 * When allowEmpty is false, the element type is combined with an extra argument of 1. Each
	 * string is turned into an ObjectIdentifier in list order.
	 */
	private SequenceOf buildOidList(boolean allowEmpty, List<String> oidList) throws ASN1Exception
	{
		SequenceOf seqOf;
		if (allowEmpty)
		{
			seqOf = new SequenceOf(new SequenceOfType(ObjectIdentifierType.getInstance()));
		}
		else
		{
			seqOf = new SequenceOf(new SequenceOfType(ObjectIdentifierType.getInstance(), 1));
		}

		for (Iterator<String> i = oidList.iterator(); i.hasNext();)
		{
			String oid = i.next();
			seqOf.add(new ObjectIdentifier(oid));
		}

		return seqOf;
	}

	public static ValPolResponse decode(byte[] derEncode) throws ASN1Exception
	{
		return new ValPolResponse(derEncode);
	}

	public static SequenceType getASN1Type()
	{
		return type;
	}

	/**
	 * Like the other to*List helpers, this casts each element to the expected node type and
	 * returns a new list, so changing the result does not change the stored node.
	 */
	private ArrayList<AlgorithmIdentifier> toAlgorithmIdentifierList(SequenceOf seqOf)
	{
		ArrayList<AlgorithmIdentifier> retVal = new ArrayList<AlgorithmIdentifier>();

		for (int i = 0, size = seqOf.size(); i < size; i++)
		{
			retVal.add(new AlgorithmIdentifier((Sequence)seqOf.get(i)));
		}

		return retVal;
	}

	private ArrayList<KeyAgreePublicKey> toKeyAgreePublicKeyList(SequenceOf seqOf)
			throws PkiException
	{
		ArrayList<KeyAgreePublicKey> retVal = new ArrayList<KeyAgreePublicKey>();

		for (int i = 0, size = seqOf.size(); i < size; i++)
		{
			retVal.add(new KeyAgreePublicKey((Sequence)seqOf.get(i)));
		}

		return retVal;
	}

	private ArrayList<String> toOidList(SequenceOf seqOf)
	{
		ArrayList<String> retVal = new ArrayList<String>();

		for (int i = 0, size = seqOf.size(); i < size; i++)
		{
			retVal.add(((ObjectIdentifier)seqOf.get(i)).getString());
		}

		return retVal;
	}

	public ASN1Object getASN1Object()
	{
		return data.getValue();
	}

	public ArrayList<String> getAuthPolicies()
	{
		ASN1Object val = data.getValue("authPolicies");
		return toOidList((SequenceOf)val);
	}

	public int getClockSkew() throws PkiException
	{
		ASN1Object val = data.getValue("clockSkew");
		// Returns 10 when clockSkew is absent; otherwise the stored value is read as an int.
		return null == val ? 10 : ((net.belrerix.pki.encoding.asn1.Integer)val).getIntegerValue();
	}

	public ValidationPolicy getDefaultPolicyValues() throws PkiException
	{
		ASN1Object val = data.getValue("defaultPolicyValues");
		return new ValidationPolicy((Sequence)val);
	}

	public ArrayList<String> getHashAlgorithms()
	{
		ASN1Object val = data.getValue("hashAlgorithms");
		return toOidList((SequenceOf)val);
	}

	public int getMaxCVRequestVersion() throws PkiException
	{
		ASN1Object val = data.getValue("maxCVRequestVersion");
		return ((net.belrerix.pki.encoding.asn1.Integer)val).getIntegerValue();
	}

	public int getMaxVPRequestVersion() throws PkiException
	{
		ASN1Object val = data.getValue("maxVPRequestVersion");
		return ((net.belrerix.pki.encoding.asn1.Integer)val).getIntegerValue();
	}

	public Date getNextUpdate() throws ASN1Exception
	{
		// nextUpdate, requestNonce and serverPublicKeys are optional, so their getters return null
		// when the field is missing.
		ASN1Object val = data.getValue("nextUpdate");
		return null == val ? null : ((GeneralizedTime)val).getTime();
	}

	public byte[] getRequestNonce()
	{
		ASN1Object val = data.getValue("requestNonce");
		return null == val ? null : ((OctetString)val).getValue();
	}

	public int getResponseTypes() throws PkiException
	{
		ASN1Object val = data.getValue("responseTypes");
		return ((Enumerated)val).getIntegerValue();
	}

	public BitString getRevocationInfoTypes()
	{
		ASN1Object val = data.getValue("revocationInfoTypes");
		return (BitString)val;
	}

	public byte[] getServerConfigurationID()
	{
		ASN1Object val = data.getValue("serverConfigurationID");
		// Returns the integer's content octets, which can differ from the bytes given to the
		// constructor, as shown in the example there.
		return ((net.belrerix.pki.encoding.asn1.Integer)val).getContentEncode();
	}

	public ArrayList<KeyAgreePublicKey> getServerPublicKeys() throws PkiException
	{
		ASN1Object val = data.getValue("serverPublicKeys");
		return null == val ? null : toKeyAgreePublicKeyList((SequenceOf)val);
	}

	public ArrayList<AlgorithmIdentifier> getSignatureGeneration()
	{
		ASN1Object val = data.getValue("signatureGeneration");
		return toAlgorithmIdentifierList((SequenceOf)val);
	}

	public ArrayList<AlgorithmIdentifier> getSignatureVerification()
	{
		ASN1Object val = data.getValue("signatureVerification");
		return toAlgorithmIdentifierList((SequenceOf)val);
	}

	public CertChecks getSupportedChecks() throws PkiException
	{
		ASN1Object val = data.getValue("supportedChecks");
		return new CertChecks((SequenceOf)val);
	}

	public WantBack getSupportedWantBacks() throws PkiException
	{
		ASN1Object val = data.getValue("supportedWantBacks");
		// Reads the field that holds the wantBacks constructor argument.
		return new WantBack((SequenceOf)val);
	}

	public Date getThisUpdate() throws ASN1Exception
	{
		ASN1Object val = data.getValue("thisUpdate");
		// The building constructors reject a null thisUpdate, so this getter has no null branch.
		return ((GeneralizedTime)val).getTime();
	}

	public ArrayList<String> getValidationAlgs()
	{
		ASN1Object val = data.getValue("validationAlgs");
		return toOidList((SequenceOf)val);
	}

	public ArrayList<String> getValidationPolicies()
	{
		ASN1Object val = data.getValue("validationPolicies");
		return toOidList((SequenceOf)val);
	}

	public int getVpResponseVersion() throws PkiException
	{
		ASN1Object val = data.getValue("vpResponseVersion");
		return ((net.belrerix.pki.encoding.asn1.Integer)val).getIntegerValue();
	}
}
