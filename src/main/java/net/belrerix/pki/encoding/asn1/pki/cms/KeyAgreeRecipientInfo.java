/*
 * Models the CMS key-agreement recipient entry as an ASN.1 sequence inside an ASN1Data wrapper,
 * whose fields are read back by path names such as "ukm.value". On the sender side,
 * buildECCKeyAgreeRecipientInfo generates an ephemeral key pair and agrees a shared secret with
 * the certificate's public key. It then derives a KEK by running the KDF over the encoded
 * ECCCMSSharedInfo and wraps the content-encryption key under that KEK. On the recipient side,
 * decrypt repeats the same steps using the stored originator key and unwraps the entry at a given
 * index. match stores the matching entry's position in the index field, which getMatchIndex
 * returns, so match must run before that index is meaningful.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.IKeyAgreement;
import net.belrerix.pki.encoding.asn1.pki.IKeyUnwrap;
import net.belrerix.pki.encoding.asn1.pki.IKeyWrap;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.PkiException;

/**
 *
 * KeyAgreeRecipientInfo ::= SEQUENCE {
 *       version CMSVersion,  -- always set to 3
 *       originator [0] EXPLICIT OriginatorIdentifierOrKey,
 *       ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL,
 *       keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *       recipientEncryptedKeys RecipientEncryptedKeys }
 *
 */
public final class KeyAgreeRecipientInfo {

	/**
	 * Reached only through decode; the bytes are parsed against the registered
	 * KeyAgreeRecipientInfo type.
	 */
	private KeyAgreeRecipientInfo(byte[] asn1) throws ASN1Exception {
		Sequence seq = (Sequence)ASN1Object.decode(asn1, type);
		data = new ASN1Data("KeyAgreeRecipientInfo", seq);
	}

	/**
	 * Checks the sequence against the registered schema first, so a mismatched structure fails
	 * here with PkiException instead of later in a getter.
	 */
	public KeyAgreeRecipientInfo(Sequence asn1) throws PkiException {
		if(!type.match(asn1))
			throw new PkiException("not KeyAgreeRecipientInfo");

		data = new ASN1Data("KeyAgreeRecipientInfo", asn1);
	}

	/**
	 * Fields are appended in schema order, and the path-based getters depend on that layout. The
	 * ukm element is written only when ukm is non-null, so getUkm on such an object returns null.
	 * The version is stored exactly as passed; the builder always passes 3.
	 */
	public KeyAgreeRecipientInfo(int version, OriginatorIdentifierOrKey originator, byte[] ukm, AlgorithmIdentifier keyEncryptionAlgorithm, RecipientEncryptedKeys recipientEncryptedKeys) throws PkiException {
		if(originator == null)
			throw new PkiException("originator is NULL");

		if(keyEncryptionAlgorithm == null)
			throw new PkiException("keyEncryptionAlgorithm is NULL");

		if(recipientEncryptedKeys == null)
			throw new PkiException("recipientEncryptedKeys is NULL");

		Sequence seq = new Sequence(type);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		seq.add(new TaggedValue(ASN1Object.Context, 0, false, originator.getASN1Object()));
		if(ukm != null)
			seq.add(new TaggedValue(ASN1Object.Context, 1, false, new OctetString(ukm)));

		seq.add(keyEncryptionAlgorithm.getASN1Object());
		seq.add(recipientEncryptedKeys.getASN1Object());
		data = new ASN1Data("KeyAgreeRecipientInfo", seq);
	}

	/**
	 * Convenience overload with no date and no other key attribute; those two values only affect
	 * the subject-key-identifier form (certIdOrSki 2).
	 */
	public static KeyAgreeRecipientInfo buildECCKeyAgreeRecipientInfo(IKeyAgreement keyAgreementObj,
			IKDF kdfObj,
			IKeyWrap keywrapObj,
			byte[] cek, byte[] ukm, 
			AlgorithmIdentifier keyEncryptionAlgorithm,
			X509Certificate cert, int certIdOrSki) throws PkiException{
		return buildECCKeyAgreeRecipientInfo(keyAgreementObj, kdfObj, keywrapObj,cek, ukm, keyEncryptionAlgorithm,cert, certIdOrSki, null, null);
	}

	/**
	 * certIdOrSki selects the recipient identifier form: 1 uses issuer and serial number, 2 uses
	 * the certificate's subject key identifier, and any other value throws. ukm may be null. All
	 * null checks run before any key generation, so bad input costs no key material.
	 */
	public static KeyAgreeRecipientInfo buildECCKeyAgreeRecipientInfo(IKeyAgreement keyAgreementObj,
			IKDF kdfObj,
			IKeyWrap keywrapObj,
			byte[] cek, byte[] ukm,
			AlgorithmIdentifier keyEncryptionAlgorithm,
			X509Certificate cert,
			int certIdOrSki,
			java.util.Date date,
			OtherKeyAttribute otherKeyAttribute) throws PkiException {
		if(keyAgreementObj == null)
			throw new PkiException("keyAgreementObj is null");

		if(cert == null)
			throw new PkiException("cert is null");

		if(keyEncryptionAlgorithm == null)
			throw new PkiException("keyEncryptionAlgorithm is null");

		if(cek == null)
			throw new PkiException("cek is null");

		if(kdfObj == null)
			throw new PkiException("kdfObj is null");

		if(keywrapObj == null)
			throw new PkiException("keywrapObj is null");

		SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();

		// generateTempKeyPair is called on the same agreement object before keyAgreement; its
		// public half becomes the originator key that the recipient later reads in decrypt.
		PublicKey ephemeralKey = keyAgreementObj.generateTempKeyPair(spki.getAlgorithm());
		byte[] sharedSecret = keyAgreementObj.keyAgreement(keyEncryptionAlgorithm, spki.getPublicKey());

		/*生成OriginatorPublicKey*/
		OriginatorIdentifierOrKey originator = OriginatorIdentifierOrKey.NewOriginatorPublicKey(ephemeralKey.toSubjectPublicKeyInfo());

		/**
		 * 1: issuerAndSerialNumber
		 * 2: subjectKeyIdentifier
		 */
		if (certIdOrSki != 1 && certIdOrSki != 2)
			throw new PkiException("bad certId:" + certIdOrSki);

		// date and otherKeyAttribute are used only in the subject-key-identifier branch; with
		// certIdOrSki 1 they are ignored.
		KeyAgreeRecipientIdentifier kri;
		if (certIdOrSki == 1) {
			kri = KeyAgreeRecipientIdentifier.NewIssuerAndSerialNumber(new IssuerAndSerialNumber(cert));
		} else {
			Extensions exts = cert.getExtensions();
			if (exts == null)
				throw new PkiException("cert has not subject key identifier extension");

			// A missing extension list and a missing subject key identifier entry both end in the
			// same exception.
			Extension ext = exts.get("2.5.29.14");
			if (ext == null)
				throw new PkiException("cert has not subject key identifier extension");

			// Assumes the extension object decodes as an OctetStringExtension; its raw value
			// becomes the recipient key identifier.
			OctetStringExtension pubKeyIdExt = (OctetStringExtension)ext.getExtensionObject();
			byte[] pubkeyid = pubKeyIdExt.getValue();

			GeneralizedTime time = date == null ? null : new GeneralizedTime(date);
			RecipientKeyIdentifier rki = new RecipientKeyIdentifier(
					pubkeyid, time, otherKeyAttribute);
			kri = KeyAgreeRecipientIdentifier.NewRecipientKeyIdentifier(rki);
		}

		/*build ECCCMS SharedInfo*/
		ECCCMSSharedInfo eccCmsSharedInfo = ECCCMSSharedInfo.buildSharedInfo(keyEncryptionAlgorithm, ukm);

		// The outer algorithm's parameter must itself be an AlgorithmIdentifier naming the
		// key-wrap algorithm; that inner identifier decides the KEK length and is passed to
		// keywrap.
		ASN1Object param = keyEncryptionAlgorithm.getParam();
		if(param == null)
			throw new PkiException("keyEncryptionAlgorithm no param");

		Sequence seq = (Sequence)param.to(AlgorithmIdentifier.getASN1Type());
		AlgorithmIdentifier keywrapAlgorithm = new AlgorithmIdentifier(seq);

		int kekBits = getKekBits(keywrapAlgorithm);
		// Rounds bits up to whole bytes: 128 gives 16, 192 gives 24, 256 gives 32.
		int kekBytes = (kekBits + 7) / 8;

		// The DER encoding of the shared info, built from the outer algorithm and ukm, is the
		// KDF's extra input; decrypt must rebuild identical bytes to derive the same KEK.
		byte[] kdfsrc = eccCmsSharedInfo.getASN1Object().encode();

		byte[] KEK = kdfObj.kdf(keyEncryptionAlgorithm,
				sharedSecret,
				kdfsrc,
				kekBytes);

		byte[] encryptedKey = keywrapObj.keywrap(keywrapAlgorithm, KEK, cek);
		// The KEK is overwritten with zeros as soon as the wrap is done.
		java.util.Arrays.fill(KEK, (byte)0);

		RecipientEncryptedKey encryptedKeys[] = {
				new RecipientEncryptedKey(kri, encryptedKey)
		};

		// A structure built here always carries exactly one encrypted key.
		RecipientEncryptedKeys rek = new RecipientEncryptedKeys();
		rek.add(encryptedKeys[0]);

		return new KeyAgreeRecipientInfo(3,
				originator,
				ukm,
				keyEncryptionAlgorithm, rek);
	}

	public static KeyAgreeRecipientInfo decode(byte[] asn1) throws ASN1Exception {
		return new KeyAgreeRecipientInfo(asn1);
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	/**
	 * Maps a key-wrap algorithm OID to KEK size: three OIDs give 128, 192 and 256 bits, two others
	 * give 192. Any other OID throws, so both building and decrypting fail for an unlisted wrap
	 * algorithm.
	 */
	static int getKekBits(AlgorithmIdentifier keyEncryptionAlgorithm) throws PkiException {
		int kekBits = 0;
		String keyEncryptionAlgorithmOid = keyEncryptionAlgorithm.getOid();
		if (keyEncryptionAlgorithmOid.equals("2.16.840.1.101.3.4.1.5")) {
			kekBits = 128;
		} else if (keyEncryptionAlgorithmOid.equals("2.16.840.1.101.3.4.1.25")) {
			kekBits = 192;
		} else if (keyEncryptionAlgorithmOid.equals("2.16.840.1.101.3.4.1.45")) {
			kekBits = 256;
		} else if (keyEncryptionAlgorithmOid.equals("1.2.840.113549.1.9.16.3.6") || keyEncryptionAlgorithmOid.equals("1.2.840.113549.1.9.16.3.11")) {
			kekBits = 192;
		} else {
			throw new PkiException("unknown keywrap algo:" + keyEncryptionAlgorithmOid);
		}

		return kekBits;
	}

	/**
	 * index selects one entry of recipientEncryptedKeys, normally the value left by match. The
	 * originator must have been sent as a public key rather than an identifier, otherwise
	 * decryption stops with an exception.
	 */
	public byte[] decrypt(int index, X509Certificate cert, IKeyAgreement keyAgreementObj, IKDF kdfObj, IKeyUnwrap keyunwrapObj) throws PkiException {
		if(cert == null)
			throw new PkiException("cert is null");

		if(keyAgreementObj == null)
			throw new PkiException("keyAgreementObj is null");

		if(kdfObj == null)
			throw new PkiException("kdfObj is null");

		if(keyunwrapObj == null)
			throw new PkiException("keyunwrapObj is null");

		RecipientEncryptedKey ek = getRecipientEncryptedKeys().get(index);

		OriginatorIdentifierOrKey originator = getOriginator();
		byte[] ukm = getUkm();
		AlgorithmIdentifier keyEncryptionAlgorithm = getKeyEncryptionAlgorithm();

		// getOriginatorKey yields null when the originator is an identifier form; no agreement is
		// possible then.
		SubjectPublicKeyInfo originatorKey = originator.getOriginatorKey();
		if(originatorKey == null)
			throw new PkiException("originatorKey no key");


		/*check param*/

		{
			AlgorithmIdentifier oriAlgo = originatorKey.getAlgorithm();

			SubjectPublicKeyInfo recipientKey = cert.getSubjectPublicKeyInfo();

			ASN1Object recipientAlgoParam = recipientKey.getAlgorithm().getParam();
			if(recipientAlgoParam == null)
				throw new PkiException("no cert spki algorithm param");

			// The recipient certificate's key-algorithm parameter must convert to an object
			// identifier (the curve), which is compared against the originator's below.
			ObjectIdentifier recipientOid = (ObjectIdentifier)recipientAlgoParam.to(ObjectIdentifierType.getInstance());


			/*check oriAlgo*/
			if(!oriAlgo.hasParam() || oriAlgo.hasNullParam()) {
				/*丰富originatorKey*/
				oriAlgo = new AlgorithmIdentifier(oriAlgo.getOid(), recipientAlgoParam);
				// An originator key with absent or NULL parameters inherits the recipient
				// certificate's curve parameter, so keyAgreement receives a fully specified key
				// even when the sender omitted it.
				originatorKey = new SubjectPublicKeyInfo(oriAlgo, originatorKey.getSubjectPublicKey());
			} else {
				ASN1Object oriParam = oriAlgo.getParam();

				ObjectIdentifier oriOid = (ObjectIdentifier)oriParam.to(ObjectIdentifierType.getInstance());

				// An explicit originator curve that differs from the recipient's is rejected
				// before any agreement is attempted.
				if(!oriOid.getString().equals(recipientOid.getString()))
					throw new PkiException("originatorKey bad key,match curve");
			}
		}

		// Recipient side of the agreement: this object's private key with the originator's public
		// key; must yield the same secret the sender derived.
		byte[] sharedSecret = keyAgreementObj.keyAgreement(keyEncryptionAlgorithm, originatorKey.getPublicKey());

		ECCCMSSharedInfo eccCmsSharedInfo = ECCCMSSharedInfo.buildSharedInfo(keyEncryptionAlgorithm, ukm);

		byte[] encryptedKey = ek.getEncryptedKey();

		ASN1Object param = keyEncryptionAlgorithm.getParam();
		if(param == null)
			throw new PkiException("keyEncryptionAlgorithm no param");

		Sequence seq = (Sequence)param.to(AlgorithmIdentifier.getASN1Type());
		AlgorithmIdentifier keywrapAlgorithm = new AlgorithmIdentifier(seq);

		int kekBits = getKekBits(keywrapAlgorithm);
		int kekBytes = (kekBits + 7) / 8;

		byte[] kdfsrc = eccCmsSharedInfo.getASN1Object().encode();

		// Same KDF inputs and length as in the builder, so a matching sender produces the same KEK
		// here.
		byte[] KEK = kdfObj.kdf(keyEncryptionAlgorithm, sharedSecret, kdfsrc, kekBytes);

		byte[] cek = null;
		// If unwrapping fails, one retry flips the encoding of the wrap algorithm's parameter:
		// absent becomes NULL and NULL becomes absent. The outer algorithm and shared info are
		// then rebuilt, because their encoding feeds the KDF and changes the KEK. Any other
		// parameter value rethrows the original exception. A failure in the retry propagates as
		// is.
		try {
			cek = keyunwrapObj.keyunwrap(keywrapAlgorithm, KEK, encryptedKey);
		} catch(PkiException ex) {
			/*在某些算法在生成CMS秘钥包时没有加NULL参数，而我解析时要求一定要有。
			 * 而有些加了，有些没加，我貌似没法像gm那样明确做区分*/
			AlgorithmIdentifier newAlgo;
			if(!keywrapAlgorithm.hasParam())
				newAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(keywrapAlgorithm.getOid());
			else if (keywrapAlgorithm.hasNullParam())
				newAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifier(keywrapAlgorithm.getOid());
			else {
				java.util.Arrays.fill(KEK, (byte)0);
				throw ex;
			}


			/*重算*/
			AlgorithmIdentifier neweccalgo = new AlgorithmIdentifier(keyEncryptionAlgorithm.getOid(), newAlgo.getASN1Object());
			ECCCMSSharedInfo neweccinfo = ECCCMSSharedInfo.buildSharedInfo(neweccalgo, ukm);

			java.util.Arrays.fill(KEK, (byte)0);

			KEK = kdfObj.kdf(neweccalgo, sharedSecret, neweccinfo.getASN1Object().encode(), kekBytes);

			cek = keyunwrapObj.keyunwrap(newAlgo, KEK, encryptedKey);
		}
		// Success path: the KEK is overwritten with zeros before the key is returned.
		java.util.Arrays.fill(KEK, (byte)0);

		return cek;
	}

	public ASN1Object getASN1Object() {
		return data.getValue();
	}

	public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
		ASN1Object seq = data.getValue("keyEncryptionAlgorithm");
		return new AlgorithmIdentifier((Sequence)seq);
	}

	/**
	 * Returns -1 until match succeeds; afterwards it returns the position of the last successful
	 * match.
	 */
	public int getMatchIndex() {
		return this.index;
	}

	public OriginatorIdentifierOrKey getOriginator() throws PkiException {
		// "originator.value" reads inside the [0] tag, giving the bare OriginatorIdentifierOrKey
		// choice.
		ASN1Object oi = data.getValue("originator.value");
		return new OriginatorIdentifierOrKey(oi);
	}

	public RecipientEncryptedKeys getRecipientEncryptedKeys() throws PkiException {
		ASN1Object rek = data.getValue("recipientEncryptedKeys");
		return new RecipientEncryptedKeys((SequenceOf)rek);
	}
	
	public byte[] getUkm() {
		// Returns null when the optional ukm element is absent.
		ASN1Object ukm = data.getValue("ukm.value");
		if(ukm == null) return null;

		return ((OctetString)ukm).getValue();
	}

	public int getVersion() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer)data.getValue("version")).getIntegerValue();
	}

	/**
	 * Scans the entries in order and stops at the first one whose recipient identifier fits the
	 * certificate, recording its position. Any PkiException is swallowed and reported as false. A
	 * failed call does not reset an index set by an earlier success.
	 */
	public boolean match(X509Certificate cert) {
		try {
			RecipientEncryptedKeys reks = getRecipientEncryptedKeys();
			int count = reks.size();
			for(int i = 0; i < count; ++i) {
				RecipientEncryptedKey ek = reks.get(i);
				if(ek.getRid().match(cert)) {
					this.index = i;
					return true;
				}
			}
		} catch (PkiException e) {
		}

		return false;
	}

	/**
	 * -1 means no entry has been matched yet.
	 */
	private int index = -1;

	private ASN1Data data;

	/**
	 * Schema looked up by name in the shared type manager; used for decoding, validation and
	 * construction.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("KeyAgreeRecipientInfo");

}
