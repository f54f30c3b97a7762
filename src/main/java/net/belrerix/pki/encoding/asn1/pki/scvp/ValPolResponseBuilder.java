/*
 * Collects the fields of an SCVP validation policy response through chained setters and adders,
 * then assembles a ValPolResponse in build. Each setter or adder rejects null or out-of-range
 * input when it is called. Scalar fields start at -1 or null to mean "unset". checkCompleteness,
 * which build runs first, throws a PkiException naming the first missing field it finds. OID
 * strings are parsed once to check them and then kept as strings. Supported checks and want backs
 * become CertChecks and WantBack sequences only at build time. A builder is obtained through
 * getInstance, since the constructor is private.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

public final class ValPolResponseBuilder {
	/**
	 * -1 means "never set". The version setters reject negatives, so checkCompleteness can treat
	 * any value below zero as missing.
	 */
	private int vpResponseVersion = -1;
	private int maxCVRequestVersion = -1;
	private int maxVPRequestVersion = -1;
	private BigInteger serverConfigurationID;
	private Date thisUpdate;
	private Date nextUpdate;
	/**
	 * These start as empty lists rather than null, and checkCompleteness demands at least one
	 * entry. Build therefore fails until addSupportedCheck and addSupportedWantBack have each been
	 * called at least once; hashAlgorithms below works the same way.
	 */
	private ArrayList<String> supportedChecks = new ArrayList<String>();
	private ArrayList<String> supportedWantBacks = new ArrayList<String>();
	/**
	 * This stays null until its first add. The adder creates the list and appends to it in one
	 * call, so a non-null list always holds an entry, and the null test in checkCompleteness
	 * amounts to "add at least one". validationAlgs, authPolicies, signatureGeneration and
	 * signatureVerification follow the same rule.
	 */
	private ArrayList<String> validationPolicies;
	private ArrayList<String> validationAlgs;
	private ArrayList<String> authPolicies;
	/** One of 0, 1, 2; -1 while unset */
	private int responseTypes = -1;
	private ValidationPolicy defaultPolicyValues;
	private BitString revocationInfoTypes;
	private ArrayList<AlgorithmIdentifier> signatureGeneration;
	private ArrayList<AlgorithmIdentifier> signatureVerification;
	private ArrayList<String> hashAlgorithms = new ArrayList<String>();
	/**
	 * Optional: if addServerPublicKey is never called, this stays null and build passes null to
	 * the response.
	 */
	private ArrayList<KeyAgreePublicKey> serverPublicKeys;
	/**
	 * Used unless setClockSkew replaces it; any value of zero or more is accepted.
	 */
	private int clockSkew = 10;
	private byte[] requestNonce;
	
	private ValPolResponseBuilder(){
	}
	
	/**
	 * The tests run in field order, so the message names the first gap only. nextUpdate is
	 * optional, but when set it may not precede thisUpdate. Date.before is strict, so equal dates
	 * pass.
	 */
	private void checkCompleteness() throws PkiException {
		if(this.vpResponseVersion < 0){
			throw new PkiException("no vpResponseVersion");
		}
		if(this.maxCVRequestVersion < 0){
			throw new PkiException("no maxCVRequestVersion");
		}
		if(this.maxVPRequestVersion < 0){
			throw new PkiException("no maxVPRequestVersion");
		}
		if(this.serverConfigurationID == null){
			throw new PkiException("no serverConfigurationID");
		}
		if(this.thisUpdate == null){
			throw new PkiException("no thisUpdate");
		}
		if((this.nextUpdate != null) && this.nextUpdate.before(this.thisUpdate)){
			throw new PkiException("nextUpdate before thisUpdate");
		}
		if(this.supportedChecks.isEmpty()){
			throw new PkiException("no supportedChecks");
		}
		if(this.supportedWantBacks.isEmpty()){
			throw new PkiException("no supportedWantBacks");
		}
		if(this.validationPolicies == null){
			throw new PkiException("no validationPolicies");
		}
		if(this.validationAlgs == null){
			throw new PkiException("no validationAlgs");
		}
		if(this.authPolicies == null){
			throw new PkiException("no authPolicies");
		}
		if(this.responseTypes < 0){
			throw new PkiException("no responseTypes");
		}
		if(this.defaultPolicyValues == null){
			throw new PkiException("no defaultPolicyValues");
		}
		if(this.revocationInfoTypes == null){
			throw new PkiException("no revocationInfoTypes");
		}
		if(this.signatureGeneration == null){
			throw new PkiException("no signatureGeneration");
		}
		if(this.signatureVerification == null){
			throw new PkiException("no signatureVerification");
		}
		if(this.hashAlgorithms.isEmpty()){
			throw new PkiException("no hashAlgorithms");
		}
	}
	
	public static ValPolResponseBuilder getInstance() {
		return new ValPolResponseBuilder();
	}
	
	/**
	 * Wraps the stored OID strings in a sequence of the CertChecks ASN.1 type. Order and
	 * duplicates are kept exactly as they were added.
	 */
	private CertChecks toCertChecks(ArrayList<String> oids) throws PkiException {
		SequenceOf seq = new SequenceOf(CertChecks.getASN1Type());
		
		for(String oid: oids){
			seq.add(new ObjectIdentifier(oid));
		}
		
		return new CertChecks(seq);
	}
	
	/**
	 * Does the same as toCertChecks, using the WantBack type.
	 */
	private WantBack toWantBack(ArrayList<String> oids) throws PkiException {
		SequenceOf seq = new SequenceOf(WantBack.getASN1Type());
		
		for(String oid: oids){
			seq.add(new ObjectIdentifier(oid));
		}
		
		return new WantBack(seq);
	}

	public ValPolResponseBuilder addAuthPolicy(String policy) throws PkiException {
		if(policy == null){
			throw new PkiException("policy is null");
		}
		
		// The ObjectIdentifier is built only to parse the string and is then discarded. If parsing
		// throws, the list is left untouched and the builder keeps its earlier state.
		new ObjectIdentifier(policy); // check
		
		if(this.authPolicies == null){
			this.authPolicies = new ArrayList<String>();
		}
		this.authPolicies.add(policy);
		return this;
	}

	public ValPolResponseBuilder addHashAlgorithm(String algo) throws PkiException {
		if(algo == null){
			throw new PkiException("algo is null");
		}
		
		new ObjectIdentifier(algo); // check
		this.hashAlgorithms.add(algo);
		return this;
	}

	public ValPolResponseBuilder addServerPublicKey(KeyAgreePublicKey serverPublicKey) throws PkiException {
		if(serverPublicKey == null){
			throw new PkiException("serverPublicKey is null");
		}
		if(this.serverPublicKeys == null){
			this.serverPublicKeys = new ArrayList<KeyAgreePublicKey>();
		}
		this.serverPublicKeys.add(serverPublicKey);
		return this;
	}
	
	public ValPolResponseBuilder addSignatureGenerationAlgo(AlgorithmIdentifier algo) throws PkiException {
		if(algo == null){
			throw new PkiException("algo is null");
		}
		
		if(this.signatureGeneration == null){
			this.signatureGeneration = new ArrayList<AlgorithmIdentifier>();
		}
		this.signatureGeneration.add(algo);
		return this;
	}

	public ValPolResponseBuilder addSignatureVerificationAlgo(AlgorithmIdentifier algo) throws PkiException {
		if(algo == null){
			throw new PkiException("algo is null");
		}
		
		if(this.signatureVerification == null){
			this.signatureVerification = new ArrayList<AlgorithmIdentifier>();
		}
		this.signatureVerification.add(algo);
		return this;
	}

	public ValPolResponseBuilder addSupportedCheck(String check) throws PkiException {
		if(check == null){
			throw new PkiException("certCheck is null");
		}
		
		new ObjectIdentifier(check); // check
		this.supportedChecks.add(check);
		return this;
	}

	public ValPolResponseBuilder addSupportedWantBack(String wantBack) throws PkiException {
		if(wantBack == null){
			throw new PkiException("wantBack is null");
		}
		
		new ObjectIdentifier(wantBack); // check
		this.supportedWantBacks.add(wantBack);
		return this;
	}

	public ValPolResponseBuilder addValidationAlg(String algo) throws PkiException {
		if(algo == null){
			throw new PkiException("validationAlg is null");
		}
		
		new ObjectIdentifier(algo); // check
		
		if(this.validationAlgs == null){
			this.validationAlgs = new ArrayList<String>();
		}
		this.validationAlgs.add(algo);
		return this;
	}

	public ValPolResponseBuilder addValidationPolicy(String policy) throws PkiException {
		if(policy == null){
			throw new PkiException("policy is null");
		}
		
		new ObjectIdentifier(policy); // check
		
		if(this.validationPolicies == null){
			this.validationPolicies = new ArrayList<String>();
		}
		this.validationPolicies.add(policy);
		return this;
	}
	
	/**
	 * checkCompleteness must run first, because the calls below dereference serverConfigurationID
	 * and convert the check lists, which would otherwise be null or empty. The configuration ID is
	 * sent as BigInteger's two's-complement bytes. Because the value is never negative, a set high
	 * bit gains a leading zero byte: 128 becomes {0x00, 0x80}.
	 */
	public ValPolResponse build() throws PkiException {
		this.checkCompleteness();
		
		return new ValPolResponse(
				this.vpResponseVersion,
				this.maxCVRequestVersion,
				this.maxVPRequestVersion,
				this.serverConfigurationID.toByteArray(),
				this.thisUpdate,
				this.nextUpdate,
				this.toCertChecks(this.supportedChecks),
				this.toWantBack(this.supportedWantBacks),
				this.validationPolicies,
				this.validationAlgs,
				this.authPolicies,
				this.responseTypes,
				this.defaultPolicyValues,
				this.revocationInfoTypes,
				this.signatureGeneration,
				this.signatureVerification,
				this.hashAlgorithms,
				this.serverPublicKeys,
				this.clockSkew,
				this.requestNonce);
	}
	
	/**
	 * Returns the same byte form that build uses, or null while the ID is unset.
	 */
	public byte[] getServerConfigurationID(){
		if(this.serverConfigurationID == null){
			return null;
		}
		
		return this.serverConfigurationID.toByteArray();
	}
	
	/** Sets clock skew, and defaults to 10 */
	public ValPolResponseBuilder setClockSkew(int clockSkew) throws PkiException {
		// Zero is allowed; only negative values are refused.
		if(clockSkew < 0){
			throw new PkiException("clockSkew is negative");
		}
		
		this.clockSkew = clockSkew;
		return this;
	}
	
	/** No default */
	public ValPolResponseBuilder setDefaultPolicyValues(ValidationPolicy defaultPolicyValues) throws PkiException {
		if(defaultPolicyValues == null){
			throw new PkiException("defaultPolicyValues is null");
		}
		
		this.defaultPolicyValues = defaultPolicyValues;
		return this;
	}
	
	/** No default */
	public ValPolResponseBuilder setMaxCVRequestVersion(int version) throws PkiException {
		if(version < 0){
			throw new PkiException("maxCVRequestVersion is negative");
		}
		
		this.maxCVRequestVersion = version;
		return this;
	}
	
	/** No default */
	public ValPolResponseBuilder setMaxVPRequestVersion(int version) throws PkiException {
		if(version < 0){
			throw new PkiException("maxVPRequestVersion is negative");
		}
		
		this.maxVPRequestVersion = version;
		return this;
	}
	
	/** Default to no nextUpdate field */
	public ValPolResponseBuilder setNextUpdate(Date nextUpdate){
		// Null is accepted and clears any earlier value, so the field is left out.
		this.nextUpdate = nextUpdate;
		return this;
	}
	
	/** Default is no nonce */
	public ValPolResponseBuilder setRequestNonce(byte[] requestNonce){
		// Null is accepted and means no nonce is passed on.
		this.requestNonce = requestNonce;
		return this;
	}
	
	/** Accepts 0, 1 or 2 */
	public ValPolResponseBuilder setResponseTypes(int responseTypes) throws PkiException {
		// Any value other than 0, 1 or 2 throws, and the earlier setting is kept.
		if(responseTypes == 0 || responseTypes == 1 || responseTypes == 2){
			this.responseTypes = responseTypes;
		} else {
			throw new PkiException("bad responseTypes");
		}
		
		return this;
	}
	
	/** No default */
	public ValPolResponseBuilder setRevocationInfoTypes(BitString revocationInfoTypes) throws PkiException {
		if(revocationInfoTypes == null){
			throw new PkiException("revocationInfoTypes is null");
		}
		
		this.revocationInfoTypes = revocationInfoTypes;
		return this;
	}
	
	/** No default */
	public ValPolResponseBuilder setServerConfigurationID(long serverConfigurationID) throws PkiException {
		if(serverConfigurationID < 0){
			throw new PkiException("serverConfigurationID is negative");
		}
		
		// The long is widened to a BigInteger so that all three overloads store the same form.
		this.serverConfigurationID = BigInteger.valueOf(serverConfigurationID);
		return this;
	}
	
	/** No default */
	public ValPolResponseBuilder setServerConfigurationID(BigInteger serverConfigurationID) throws PkiException {
		if(serverConfigurationID.signum() < 0){
			throw new PkiException("serverConfigurationID is negative");
		}
		
		this.serverConfigurationID = serverConfigurationID;
		return this;
	}
	
	/** No default */
	public ValPolResponseBuilder setServerConfigurationID(byte[] serverConfigurationID) throws PkiException {
		if(serverConfigurationID == null){
			throw new PkiException("serverConfigurationID is null");
		}
		
		// The signum of 1 reads the bytes as an unsigned magnitude, so the result is never
		// negative and leading zero bytes are lost. For example, {0x00, 0x05} is stored as 5, and
		// getServerConfigurationID later returns {0x05}.
		this.serverConfigurationID = new BigInteger(1, serverConfigurationID);
		return this;
	}
	
	/** No default */
	public ValPolResponseBuilder setThisUpdate(Date thisUpdate) throws PkiException {
		if(thisUpdate == null){
			throw new PkiException("thisUpdate is null");
		}
		
		this.thisUpdate = thisUpdate;
		return this;
	}

	/** No default */
	public ValPolResponseBuilder setVpResponseVersion(int version) throws PkiException {
		if(version < 0){
			throw new PkiException("vpResponseVersion is negative");
		}
		
		this.vpResponseVersion = version;
		return this;
	}
}
