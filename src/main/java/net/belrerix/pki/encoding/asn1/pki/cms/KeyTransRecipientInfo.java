/*
 * Holds a CMS key-transport recipient entry as a raw ASN.1 sequence whose four fields are read by
 * position: version, recipient identifier, key-encryption algorithm and encrypted key.
 * Constructors either decode or validate an existing sequence, or encrypt a content-encryption key
 * to a certificate's public key with a supplied PublicKeyEncrypter and assemble the fields through
 * init. decrypt reverses this with a PrivateKeyDecrypter, and match tests whether the recipient
 * identifier names a certificate.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.Unknown;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.PublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.PkiException;

/**
 * 
 * KeyTransRecipientInfo ::= SEQUENCE {
 *       version CMSVersion,  -- always set to 0 or 2
 *       rid RecipientIdentifier,
 *       keyEncryptionAlgorithm
 *       KeyEncryptionAlgorithmIdentifier,
 *       encryptedKey EncryptedKey }
 *
 */
public final class KeyTransRecipientInfo {
	
	private KeyTransRecipientInfo(byte[] asn1) throws ASN1Exception {
		this.seq = (Sequence)ASN1Object.decode(asn1, type);
	}
	
	public KeyTransRecipientInfo(Sequence asn1) throws PkiException {
		if(!type.match(asn1))
			throw new PkiException("not KeyTransRecipientInfo");
			
		this.seq = asn1;
	}
	
	/**
	 * The caller chooses the version; certId is passed on to RecipientIdentifier. The encryption
	 * algorithm is derived from the certificate's key type, and the whole cek is encrypted.
	 */
	public KeyTransRecipientInfo(int version, int certId, X509Certificate cert, byte[] cek, PublicKeyEncrypter publicKeyEncrypter) throws PkiException {
		if(publicKeyEncrypter == null)
			throw new PkiException("publicKeyEncrypter is null");
		
		RecipientIdentifier rid = new RecipientIdentifier(certId, cert);
		AlgorithmIdentifier keyEncryptionAlgorithm = getKeyEncryptionAlgorithm(cert);
		
		byte[] enccek = publicKeyEncrypter.encrypt(cert.getSubjectPublicKeyInfo().getPublicKey(), keyEncryptionAlgorithm, cek, 0, cek.length);
		init(version, rid, keyEncryptionAlgorithm, enccek);
	}
	
	/**
	 * Derives the version from the identifier form: 0 for issuer and serial number, 2 otherwise,
	 * matching the schema note.
	 */
	public KeyTransRecipientInfo(int certId, X509Certificate cert, byte[] cek, PublicKeyEncrypter publicKeyEncrypter) throws PkiException {
		if(publicKeyEncrypter == null)
			throw new PkiException("publicKeyEncrypter is null");
		
		RecipientIdentifier rid = new RecipientIdentifier(certId, cert);
		AlgorithmIdentifier keyEncryptionAlgorithm = getKeyEncryptionAlgorithm(cert);
		
		byte[] enccek = publicKeyEncrypter.encrypt(cert.getSubjectPublicKeyInfo().getPublicKey(), keyEncryptionAlgorithm, cek, 0, cek.length);
		init(certId == RecipientIdentifier.ISSUER_SN_TYPE ? 0 : 2, rid, keyEncryptionAlgorithm, enccek);
	}
	
	public KeyTransRecipientInfo(int version, RecipientIdentifier rid, AlgorithmIdentifier keyEncryptionAlgorithm, byte[] encryptedKey) throws PkiException {
		init(version, rid, keyEncryptionAlgorithm, encryptedKey);
	}
	
	public static KeyTransRecipientInfo decode(byte[] asn1) throws ASN1Exception {
		return new KeyTransRecipientInfo(asn1);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
	/**
	 * Only two certificate key algorithms are accepted. The first maps to itself with a NULL
	 * parameter. The second must carry one specific curve OID, given directly or as an Unknown
	 * value converted to an identifier, and maps to that curve OID with ".3" appended. Every other
	 * combination, including the second algorithm with a different curve, throws.
	 */
	private AlgorithmIdentifier getKeyEncryptionAlgorithm(X509Certificate cert) throws PkiException {
		AlgorithmIdentifier pubKeyAlgorithm = cert.getSubjectPublicKeyInfo().getAlgorithm();
		String pubKeyAlgorithmOid = pubKeyAlgorithm.getOid();

		if(pubKeyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(pubKeyAlgorithmOid);
		} else if(pubKeyAlgorithmOid.equals("1.2.840.10045.2.1")) {
			ASN1Object param = pubKeyAlgorithm.getParam();
			if(!(param instanceof ObjectIdentifier)) {
				if(!(param instanceof Unknown))
					throw new PkiException("unknown pubkey algorithm");
				
				param = param.to(ObjectIdentifierType.getInstance());
			}
			
			if (((ObjectIdentifier)param).getString().equals("1.2.156.10197.1.301"))
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.301.3");
		}

		throw new PkiException("unknown pubkey algorithm");
	}
	
	/**
	 * Appends the fields in schema order; the positional getters (0 to 3) rely on exactly this
	 * layout.
	 */
	private void init(int version, RecipientIdentifier rid, AlgorithmIdentifier keyEncryptionAlgorithm, byte[] encryptedKey) throws PkiException {
		if(rid == null)
			throw new PkiException("rid is null");
		
		if(keyEncryptionAlgorithm == null)
			throw new PkiException("keyEncryptionAlgorithm is null");
		
		if(encryptedKey == null)
			throw new PkiException("encryptedKey is null");
		
		this.seq = new Sequence(type);
		this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		this.seq.add(rid.getASN1Object());
		this.seq.add(keyEncryptionAlgorithm.getASN1Object());
		this.seq.add(new OctetString(encryptedKey));
	}
	
	public byte[] decrypt(PrivateKeyDecrypter privateKeyDecrypter) throws PkiException {
		if(privateKeyDecrypter == null)
			throw new PkiException("decrypter is null");
		
		byte[] enc = getEncryptedKey();
		
		AlgorithmIdentifier keyEncryptionAlgorithm = getKeyEncryptionAlgorithm();
				
		// The full encrypted key is decrypted under the stored algorithm; the result is the
		// recovered content-encryption key.
		return privateKeyDecrypter.decrypt(keyEncryptionAlgorithm, enc, 0, enc.length);
	}
	
	public Sequence getASN1Object() {
		return this.seq;
	}
	
	public byte[] getEncryptedKey() {
		// Position 3 is the encrypted key, stored as an octet string.
		return ((OctetString)this.seq.get(3)).getValue();
	}
	
	public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
		return new AlgorithmIdentifier((Sequence)this.seq.get(2));
	}

	public RecipientIdentifier getRid() throws PkiException {
		return new RecipientIdentifier(this.seq.get(1));
	}
	
	public int getVersion() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer)this.seq.get(0)).getIntegerValue();
	}
	
	/**
	 * Any PkiException while reading or comparing the identifier is reported as false.
	 */
	public boolean match(X509Certificate cert) {
		try {
			RecipientIdentifier rid = getRid();
			return rid.match(cert);
		} catch (PkiException e) {
		}
		
		return false;
	}
		
	private Sequence seq;
	
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("KeyTransRecipientInfo");
	
}
