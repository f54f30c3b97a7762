/*
 * Represents an SCVP validation policy: a required policy reference followed by up to nine
 * optional fields, each wrapped in a context-specific tag from 0 to 8. Building from Java values
 * appends only the non-null fields, in tag order. The Sequence constructor and decode check the
 * structure against the registered "SCVPValidationPolicy" type. All paths store the sequence in an
 * ASN1Data. The getters look fields up in it by path, return null when a field is absent, and
 * otherwise convert it back to Java types.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.BitStringType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class ValidationPolicy {
	private static final SequenceType type;
	static {
		ASN1TypeManager manager = ASN1TypeManager.getInstance();
		type = (SequenceType)manager.get("SCVPValidationPolicy");
	}
	
	private ASN1Data data;
	
	public ValidationPolicy(Sequence seq) throws PkiException {
		if(!type.match(seq)){
			throw new PkiException("bad ValidationPolicy");
		}
		
		// The name given to ASN1Data matches the type name looked up above, so the getters' field
		// paths resolve against that type.
		this.data = new ASN1Data("SCVPValidationPolicy", seq);
	}
	
	public ValidationPolicy(
			ValidationPolRef validationPolRef,
			ValidationAlg validationAlg,
			List<String> userPolicySet,
			Boolean inhibitAnyPolicy,
			Boolean inhibitPolicyMapping,
			Boolean requireExplicitPolicy,
			PKCReferences trustAnchors,
			List<BitString> keyUsages,
			List<String> extendedKeyUsages,
			List<String> specifiedKeyUsages
			) throws PkiException {
		if(validationPolRef == null)
			throw new PkiException("validationPolRef is NULL");
		
		// Null means "omit the field", but an empty list is refused. buildSequeceOfOid is also
		// called with emptyAllowed set to false for this field.
		if((userPolicySet != null) && (userPolicySet.size() == 0))
			throw new PkiException("userPolicySet is empty");
		
		Sequence seq = new Sequence(type);
		// The policy reference always comes first and untagged. The optional fields follow in
		// ascending tag order, which is the order the type expects.
		seq.add(validationPolRef.getASN1Object());
		
		// 128: context-specific tag class
		if(validationAlg != null){
			seq.add(new TaggedValue(
					ASN1Object.Context,
					0,
					true,
					validationAlg.getASN1Object()));
		}
		
		if(userPolicySet != null){
			seq.add(new TaggedValue(
					ASN1Object.Context,
					1,
					true,
					this.buildSequeceOfOid(false, userPolicySet)));
		}
		
		// A null Boolean omits the field. FALSE is still encoded, so reading it back gives FALSE
		// rather than null.
		if(inhibitAnyPolicy != null){
			seq.add(new TaggedValue(
					ASN1Object.Context,
					2,
					true,
					net.belrerix.pki.encoding.asn1.Boolean.valueOf(inhibitAnyPolicy.booleanValue())));
		}
		
		if(inhibitPolicyMapping != null){
			seq.add(new TaggedValue(
					ASN1Object.Context,
					3,
					true,
					net.belrerix.pki.encoding.asn1.Boolean.valueOf(inhibitPolicyMapping.booleanValue())));
		}
		
		if(requireExplicitPolicy != null){
			seq.add(new TaggedValue(
					ASN1Object.Context,
					4,
					true,
					net.belrerix.pki.encoding.asn1.Boolean.valueOf(requireExplicitPolicy.booleanValue())));
		}
		
		if(trustAnchors != null){
			seq.add(new TaggedValue(
					ASN1Object.Context,
					5,
					true,
					trustAnchors.getASN1Object()));
		}
		
		if(keyUsages != null){
			seq.add(new TaggedValue(
					ASN1Object.Context,
					6,
					true,
					this.buildKeyUsages(keyUsages)));
		}
		
		if(extendedKeyUsages != null){
			seq.add(new TaggedValue(
					ASN1Object.Context,
					7,
					true,
					this.buildSequeceOfOid(true, extendedKeyUsages)));
		}
		
		if(specifiedKeyUsages != null){
			seq.add(new TaggedValue(
					ASN1Object.Context,
					8,
					true,
					this.buildSequeceOfOid(true, specifiedKeyUsages)));
		}
		
		this.data = new ASN1Data("SCVPValidationPolicy", seq);
	}
	
	private ValidationPolicy(byte[] encoded) throws ASN1Exception {
		// ensure type
		Sequence seq = (Sequence)ASN1Object.decode(encoded, type);
		
		this.data = new ASN1Data("SCVPValidationPolicy", seq);
	}
	
	private SequenceOf buildKeyUsages(List<BitString> keyUsages) throws ASN1Exception {
		// Each BitString is appended as given; the list may be empty.
		SequenceOf seq = new SequenceOf(new SequenceOfType(BitStringType.getInstance()));
		for(BitString keyUsage: keyUsages){
			seq.add(keyUsage);
		}
		return seq;
	}
	
	/**
	 * Only userPolicySet passes false, which selects the SequenceOfType built with the extra
	 * argument 1. The extended and specified key usage lists pass true and may be empty.
	 */
	private SequenceOf buildSequeceOfOid(boolean emptyAllowed, List<String> oids) throws ASN1Exception {
		SequenceOf seq;
		
		if(emptyAllowed){
			seq = new SequenceOf(new SequenceOfType(ObjectIdentifierType.getInstance()));
		} else {
			seq = new SequenceOf(new SequenceOfType(ObjectIdentifierType.getInstance(), 1));
		}
		
		for(String oid: oids){
			seq.add(new ObjectIdentifier(oid));
		}
		
		return seq;
	}
	
	public static ValidationPolicy decode(byte[] encoded) throws ASN1Exception {
		return new ValidationPolicy(encoded);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
	/**
	 * Turns each ObjectIdentifier back into its dotted string, keeping order. An encoded empty
	 * sequence gives an empty list, which is distinct from the null returned for an absent field.
	 */
	private ArrayList<String> toOidList(SequenceOf seq) {
		int n = seq.size();
		ArrayList<String> value = new ArrayList<String>();
		
		for(int i = 0; i < n; i++){
			value.add(((ObjectIdentifier)seq.get(i)).getString());
		}
		
		return value;
	}
	
	public ASN1Object getASN1Object() {
		return this.data.getValue();
	}
	
	public ArrayList<String> getExtendedKeyUsages() {
		// A null from the lookup means the optional field was not present. The getters below
		// follow this same pattern.
		ASN1Object value = this.data.getValue("extendedKeyUsages.value");
		
		return (value == null) ? null : this.toOidList((SequenceOf)value);
	}
	
	public Boolean getInhibitAnyPolicy() {
		ASN1Object value = this.data.getValue("inhibitAnyPolicy.value");
		
		// Converts the library's ASN.1 Boolean to java.lang.Boolean through isTrue.
		return (value == null) ? null : Boolean.valueOf(((net.belrerix.pki.encoding.asn1.Boolean)value).isTrue());
	}
	
	public Boolean getInhibitPolicyMapping() {
		ASN1Object value = this.data.getValue("inhibitPolicyMapping.value");
		
		return (value == null) ? null : Boolean.valueOf(((net.belrerix.pki.encoding.asn1.Boolean)value).isTrue());
	}
	
	public ArrayList<BitString> getKeyUsages() {
		ASN1Object value = this.data.getValue("keyUsages.value");
		
		if(value == null)
			return null;
		
		// Copies each element into a new list, so changing the returned list does not touch the
		// encoded sequence.
		ArrayList<BitString> keyUsages = new ArrayList<BitString>();
		SequenceOf seq = (SequenceOf)value;
		int n = seq.size();
		for(int i = 0; i < n; i++){
			keyUsages.add((BitString)seq.get(i));
		}
		
		return keyUsages;
	}
	
	public Boolean getRequireExplicitPolicy() {
		ASN1Object value = this.data.getValue("requireExplicitPolicy.value");
		
		return (value == null) ? null : Boolean.valueOf(((net.belrerix.pki.encoding.asn1.Boolean)value).isTrue());
	}
	
	public ArrayList<String> getSpecifiedKeyUsages() {
		ASN1Object value = this.data.getValue("specifiedKeyUsages.value");
		
		return (value == null) ? null : this.toOidList((SequenceOf)value);
	}
	
	public PKCReferences getTrustAnchors() throws PkiException {
		ASN1Object value = this.data.getValue("trustAnchors.value");
		
		return (value == null) ? null : new PKCReferences((SequenceOf)value);
	}
	
	public ArrayList<String> getUserPolicySet() {
		ASN1Object value = this.data.getValue("userPolicySet.value");
		
		return (value == null) ? null : this.toOidList((SequenceOf)value);
	}
	
	public ValidationAlg getValidationAlg() throws PkiException {
		ASN1Object value = this.data.getValue("validationAlg.value");
		
		return (value == null) ? null : new ValidationAlg((Sequence)value);
	}
	
	/**
	 * There is no null branch, unlike the optional getters, because every construction path
	 * requires the policy reference.
	 */
	public ValidationPolRef getValidationPolRef() throws PkiException {
		ASN1Object value = this.data.getValue("validationPolRef");
		
		return new ValidationPolRef((Sequence)value);
	}
}
