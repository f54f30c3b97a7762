/*
 * Wraps a CMP key recovery response: a SEQUENCE holding a mandatory status and three optional
 * context-tagged fields, stored as an ASN1Data named KeyRecRepContent. Instances come from a
 * matched Sequence, from field values assembled in schema order, or from encoded bytes through
 * decode. The getters read fields by path name and rebuild typed objects, returning null for
 * absent optional fields.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.tsp.PKIStatusInfo;

/*
 * KeyRecRepContent ::= SEQUENCE {
       status                        PKIStatusInfo,
       newSigCert                [0] Certificate                 OPTIONAL,
       caCerts                   [1] SEQUENCE SIZE (1..MAX) OF
                                                     Certificate OPTIONAL,
       keyPairHist               [2] SEQUENCE SIZE (1..MAX) OF
                                                     CertifiedKeyPair OPTIONAL
   }
 */
public final class KeyRecRepContent {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("KeyRecRepContent");

	/**
	 * Accepts a prebuilt sequence only if it matches the registered layout, so the path-based
	 * getters can rely on its structure.
	 */
	public KeyRecRepContent(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("bad KeyRecRepContent");
		this.data = new ASN1Data("KeyRecRepContent", seq);
	}

	/**
	 * Only status is required, and a null for any other argument leaves that field out. A list
	 * that is present must hold at least one element because the schema sets SIZE (1..MAX), so an
	 * empty list throws instead of encoding an empty sequence.
	 */
	public KeyRecRepContent(PKIStatusInfo status, X509Certificate newSigCert, List<X509Certificate> caCerts,
			List<CertifiedKeyPair> keyPairHist) throws PkiException {
		if (status == null)
			throw new PkiException("status is NULL");
		if (caCerts != null && caCerts.size() == 0)
			throw new PkiException("caCerts is empty");
		if (keyPairHist != null && keyPairHist.size() == 0)
			throw new PkiException("keyPairHist is empty");

		// Components are added in schema order (status, then tags 0, 1 and 2), and absent ones are
		// skipped.
		Sequence seq = new Sequence(type);
		seq.add(status.getASN1Object());
		if (newSigCert != null) {
			seq.add(new TaggedValue(ASN1Object.Context, 0, false, newSigCert.getASN1Object()));
		}
		if (caCerts != null) {
			seq.add(new TaggedValue(ASN1Object.Context, 1, false, buildCACerts(caCerts)));
		}
		if (keyPairHist != null) {
			seq.add(new TaggedValue(ASN1Object.Context, 2, false, buildKeyPairHist(keyPairHist)));
		}
		this.data = new ASN1Data("KeyRecRepContent", seq);
	}

	/**
	 * Decoding is done against the registered type, so unlike the public Sequence constructor, no
	 * separate match call is made here.
	 */
	private KeyRecRepContent(byte[] encoded) throws ASN1Exception {
		Sequence seq = (Sequence) ASN1Object.decode(encoded, type);
		this.data = new ASN1Data("KeyRecRepContent", seq);
	}

	/**
	 * Wraps each certificate's ASN.1 object, in list order, into a SEQUENCE OF Certificate for tag
	 * 1; buildKeyPairHist does the same for CertifiedKeyPair under tag 2.
	 */
	private SequenceOf buildCACerts(List<X509Certificate> caCerts) throws ASN1Exception {
		SequenceOf so = new SequenceOf(
				new SequenceOfType(ASN1TypeManager.getInstance().get("Certificate"), 1));
		for (X509Certificate cert : caCerts) {
			so.add(cert.getASN1Object());
		}
		return so;
	}

	private SequenceOf buildKeyPairHist(List<CertifiedKeyPair> keyPairHist) throws ASN1Exception {
		SequenceOf so = new SequenceOf(
				new SequenceOfType(ASN1TypeManager.getInstance().get("CertifiedKeyPair"), 1));
		for (CertifiedKeyPair ckp : keyPairHist) {
			so.add(ckp.getASN1Object());
		}
		return so;
	}

	public static KeyRecRepContent decode(byte[] encoded) throws ASN1Exception {
		return new KeyRecRepContent(encoded);
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	private ASN1Data data;

	public ASN1Object getASN1Object() {
		return this.data.getValue();
	}

	/**
	 * Reads the inner value of the tagged caCerts field; null means the field is absent. Each call
	 * builds a new list, converting every member Sequence into an X509Certificate in stored order.
	 */
	public ArrayList<X509Certificate> getCACerts() throws PkiException {
		ASN1Object cacertsObj = this.data.getValue("caCerts.value");
		if (cacertsObj == null)
			return null;

		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
		SequenceOf certsSeq = (SequenceOf) cacertsObj;
		int count = certsSeq.size();
		for (int i = 0; i < count; i++) {
			ASN1Object mem = certsSeq.get(i);
			certs.add(new X509Certificate((Sequence) mem));
		}
		return certs;
	}

	public ArrayList<CertifiedKeyPair> getKeyPairHist() throws PkiException {
		ASN1Object keyPairHistObj = this.data.getValue("keyPairHist.value");
		if (keyPairHistObj == null)
			return null;

		ArrayList<CertifiedKeyPair> keyPairHist = new ArrayList<CertifiedKeyPair>();
		SequenceOf keyPairHistSeq = (SequenceOf) keyPairHistObj;
		int count = keyPairHistSeq.size();
		for (int i = 0; i < count; i++) {
			ASN1Object mem = keyPairHistSeq.get(i);
			keyPairHist.add(new CertifiedKeyPair((Sequence) mem));
		}
		return keyPairHist;
	}

	public X509Certificate getNewSigCert() throws PkiException {
		ASN1Object newSigCertObj = this.data.getValue("newSigCert.value");
		if (newSigCertObj == null)
			return null;
		return new X509Certificate((Sequence) newSigCertObj);
	}

	/**
	 * The status field is mandatory, so no null check is made before conversion.
	 */
	public PKIStatusInfo getStatus() throws PkiException {
		ASN1Object statusObj = this.data.getValue("status");
		return new PKIStatusInfo((Sequence) statusObj);
	}
}
