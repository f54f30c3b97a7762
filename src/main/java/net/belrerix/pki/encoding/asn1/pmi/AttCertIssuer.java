/*
 * Models the AttCertIssuer CHOICE. A TaggedValue is the v2 form wrapping a V2Form Sequence, and
 * any other matching value is the v1 form, a GeneralNames SEQUENCE OF. getType decides the form
 * only by whether the held value is tagged. The v2Form field is filled only in the tagged case, so
 * getV2Form gives null for a v1 issuer.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;

public final class AttCertIssuer {
	public static final int V1FORM = 1;
	public static final int V2FORM = 2;
	
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager
			.getInstance().get("AttCertIssuer");

	private static final TaggedType v2FormTagType = (TaggedType) ASN1TypeManager
	.getInstance().get("AttCertIssuer.v2Form");
	
	private ASN1Object value;
	
	private V2Form v2Form;

	public AttCertIssuer(ASN1Object obj) throws PkiException {
		if (!type.match(obj))
			throw new PkiException("not AttCertIssuer");
		
		this.value = obj;
		// The tag check here and in getType is the same, so v2Form is non-null exactly when
		// getType returns V2FORM.
		if (obj instanceof TaggedValue) {
			this.v2Form = new V2Form((Sequence)((TaggedValue)obj).getInnerValue());
		}
	}

	/**
	 * Builds only the v2 form; NewV2Form is the public route to it. The tag comes from the
	 * registered "AttCertIssuer.v2Form" type and wraps the V2Form's own Sequence.
	 */
	private AttCertIssuer(V2Form v2Form) throws ASN1Exception {
		if (v2Form == null)
			throw new ASN1Exception("v2Form is NULL");
		this.v2Form = v2Form;
		this.value = new TaggedValue(v2FormTagType, this.v2Form.getASN1Object());
	}
	
	public static AttCertIssuer NewV2Form(V2Form v2Form) throws ASN1Exception {
		return new AttCertIssuer(v2Form);
	}
	
	public static AttCertIssuer decode(byte[] encode) throws PkiException {
		ASN1Object obj = ASN1Object.decode(encode, type);
		return new AttCertIssuer(obj);
	}

	public static ChoiceType getASN1Type() {
		return type;
	}
	
	public ASN1Object getASN1Object() {
		return this.value;
	}

	public int getType() {
		if (this.value instanceof TaggedValue)
			return V2FORM;
		else
			return V1FORM;
	}
	
	/**
	 * Returns null for a v2-form issuer instead of throwing. Callers must check getType or test
	 * for null.
	 */
	public GeneralNames getV1Form() throws PkiException {
		if (getType() != V1FORM)
			return null;
		return new GeneralNames((SequenceOf)this.value);
	}
	
	public V2Form getV2Form() {
		return this.v2Form;
	}
}
