/*
 * Holds an ACClearAttrs structure as one ASN.1 Sequence whose three elements are read by position:
 * issuer name at 0, serial at 1, attribute list at 2. Instances come from an existing Sequence
 * checked against the registered type, from the three components, or from DER bytes. match
 * compares the held serial and issuer with those of an AttributeCertificate.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;

public final class ACClearAttrs {
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("ACClearAttrs");
	private Sequence seq;

	/**
	 * The given Sequence is kept by reference after the type check, so later changes to it show
	 * through this object.
	 */
	public ACClearAttrs(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not ACClearAttrs");
		this.seq = seq;
	}
	
	public ACClearAttrs(GeneralName acIssuer, byte[] acSerial, List<Attribute> attrs) throws ASN1Exception {
		this.seq = new Sequence(type);
		this.seq.add(acIssuer.getASN1Object());
		// BigInteger(byte[]) reads acSerial as big-endian two's complement, so a first byte of
		// 0x80 or more gives a negative serial. For example, {0x80} is -128, while {0x00, 0x80} is
		// 128.
		this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(acSerial)));
		SequenceOf seqof = new SequenceOf(new SequenceOfType(Attribute.getASN1Type()));
		for (Attribute attr : attrs)
			seqof.add(attr.getASN1Object());
		this.seq.add(seqof);
	}

	private ACClearAttrs(byte[] bytes) throws ASN1Exception {
		this.seq = (Sequence)ASN1Object.decode(bytes, type);
	}
	
	public static ACClearAttrs decode(byte[] bytes) throws ASN1Exception {
		return new ACClearAttrs(bytes);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}

	public GeneralName getACIssuer() throws PkiException {
		return new GeneralName((TaggedValue)this.seq.get(0));
	}
	
	/**
	 * Returns the Integer's content octets, the same form that
	 * AttributeCertificate.getSerialNumber returns, so match can compare the two byte for byte.
	 */
	public byte[] getACSerial() {
		return ((net.belrerix.pki.encoding.asn1.Integer)this.seq.get(1)).getContentEncode();
	}
	
	public Sequence getASN1Object() {
		return this.seq;
	}
	
	/**
	 * Each list element is cast to Sequence and wrapped as an Attribute. An empty SEQUENCE OF
	 * gives an empty list.
	 */
	public ArrayList<Attribute> getAttrs() throws PkiException {
		ArrayList<Attribute> ret = new ArrayList<Attribute>();
		SequenceOf seqof = (SequenceOf)this.seq.get(2);
		for (int i = 0, size = seqof.size(); i < size; i++)
			ret.add(new Attribute((Sequence)seqof.get(i)));
		return ret;
	}
	
	/**
	 * True only when the serials are byte-equal, the certificate's v2 issuer holds exactly one
	 * name, and that name and acIssuer are both directory names that are equal. Any PkiException
	 * gives false, including the one getV2IssuerName throws for a v1-form issuer.
	 */
	public boolean match(AttributeCertificate ac) {
		try {
			if (!Arrays.equals(getACSerial(), ac.getSerialNumber()))
				return false;
			GeneralNames names = ac.getV2IssuerName();
			if (names.size() != 1)
				return false;
			GeneralName issuerName = names.get(0);
			// 4 = directoryName
			if (issuerName.getType() != GeneralName.DIRECTORYNAME_TYPE)
				return false;
			
			GeneralName acIssuer = getACIssuer();
			if (acIssuer.getType() != GeneralName.DIRECTORYNAME_TYPE)
				return false;
			return (issuerName.getDirectoryName().equals(acIssuer.getDirectoryName()));
		} catch (PkiException e) {
			return false;
		}
	}
}
