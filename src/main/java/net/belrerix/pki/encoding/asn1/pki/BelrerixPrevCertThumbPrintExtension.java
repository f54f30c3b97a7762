/*
 * Holds an ASN.1 SEQUENCE OF DigestInfo values under the registered type
 * "BelrerixPrevCertThumbPrint". Callers either build the list with add or decode it from DER
 * bytes, and read entries back as DigestInfo objects. getASN1Object returns the live SequenceOf,
 * so entries added later appear in its encoding.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class BelrerixPrevCertThumbPrintExtension extends
		ExtensionObject {
	/**
	 * Resolved once when the class loads and shared by every instance and by decode.
	 */
	private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance().get("BelrerixPrevCertThumbPrint");
	private SequenceOf seqOf;
	public BelrerixPrevCertThumbPrintExtension() {
		this.seqOf = new SequenceOf(type);
	}
	private BelrerixPrevCertThumbPrintExtension(byte[] buf) throws ASN1Exception {
		this.seqOf = (SequenceOf) ASN1Object.decode(buf, type);
	}
	public static BelrerixPrevCertThumbPrintExtension decode(byte[] buf) throws ASN1Exception {
		return new BelrerixPrevCertThumbPrintExtension(buf);
	}
	public static SequenceOfType getASN1Type() {
		return type;
	}
	public void add(DigestInfo digestInfo) throws ASN1Exception {
		this.seqOf.add(digestInfo.getASN1Object());
	}
	public DigestInfo get(int index) throws PkiException {
		// A null element becomes null. Any other element is cast to Sequence before being wrapped,
		// so an element of another type throws ClassCastException.
		ASN1Object obj = this.seqOf.get(index);
		if(obj == null) return null;
		return new DigestInfo((Sequence) obj);
	}
	public ASN1Object getASN1Object() {
		return this.seqOf;
	}
	public int size() {
		return this.seqOf.size();
	}
}
