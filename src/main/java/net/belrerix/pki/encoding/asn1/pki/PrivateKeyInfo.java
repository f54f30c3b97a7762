package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * The fields are version, algorithm, key octets and optional attributes, at indexes 0 to 3. Every
 * getter reads by those indexes.
 */
public final class PrivateKeyInfo {
    private static final SequenceType type;

    private Sequence seq;

    static {
        type = (SequenceType) ASN1TypeManager.getInstance().get("PrivateKeyInfo");
    }

    /**
     * Creates a Private Key Info object.
     * @param version  the version of Private Key Info
     * @param privateKeyAlgorithm  the private key algorithm identifier
     * @param privateKey  the private key
     * @param attributes  the attributes information
     * @exception PkiException  if privateKeyAlgorithm is null or privateKey is null
     */
    public PrivateKeyInfo(int version,
                          AlgorithmIdentifier privateKeyAlgorithm,
                          byte[] privateKey,
                          Attributes attributes) throws PkiException {
        if (privateKeyAlgorithm == null)
            throw new PkiException("privateKeyAlgorithm is NULL");
        if (privateKey == null)
            throw new PkiException("privateKey is NULL");

        // The order of the adds fixes the indexes the getters read. The attributes go in a context
        // tag [0] at index 3 only when given.
        seq = new Sequence(type);
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
        seq.add(privateKeyAlgorithm.getASN1Object());
        seq.add(new OctetString(privateKey));
        if (attributes != null)
            seq.add(new TaggedValue(
                    ASN1Object.Context, 0, true, attributes.getASN1Object()));
    }

    /**
     * Creates a Private Key Info object from Sequence object.
     * @param seq  the Sequence object
     * @exception PkiException  if not a private key info
     */
    public PrivateKeyInfo(Sequence seq) throws PkiException {
        if (!type.match(seq))
            throw new PkiException("bad PrivateKeyInfo");
        this.seq = seq;
    }

    private PrivateKeyInfo(byte[] value) throws ASN1Exception {
        seq = (Sequence) ASN1Object.decode(value, type);
    }

    /**
     * Create EC private key.
     * @param oid Curve oid.
     * @param key EC key.
     * @return the PrivateKeyInfo.
     * @exception PkiException If the param is error.
     */
    public static PrivateKeyInfo NewEC(String oid, ECPrivateKey key) throws PkiException {
        return NewEC(oid, key, null);
    }

    /**
     * Create EC private key.
     * @param oid Curve oid.
     * @param key EC key.
     * @param attributes Attribute set.
     * @return the PrivateKeyInfo.
     * @exception PkiException If the param is error.
     */
    public static PrivateKeyInfo NewEC(String oid, ECPrivateKey key, Attributes attributes) throws PkiException {
        // A null oid falls back to the curve named inside the EC key. It fails if neither one
        // names a curve.
        if (oid == null) {
            oid = key.getNamedCurve();
            if (oid == null) {
                throw new PkiException("no curveOid");
            }
        }
        AlgorithmIdentifier id = AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(oid);
        // Version 0, and the key octets are the DER encoding of the ECPrivateKey.
        return new PrivateKeyInfo(0, id, key.getASN1Object().encode(), attributes);
    }

    /**
     * Create EC private key.
     * @param key EC key.
     * @return the PrivateKeyInfo.
     * @exception PkiException If the param is error.
     */
    public static PrivateKeyInfo NewEC(ECPrivateKey key) throws PkiException {
        return NewEC(null, key, null);
    }

    /**
     * Create EC private key.
     * @param key EC key.
     * @param attributes Attribute set.
     * @return the PrivateKeyInfo.
     * @exception PkiException If the param is error.
     */
    public static PrivateKeyInfo NewEC(ECPrivateKey key, Attributes attributes) throws PkiException {
        return NewEC(null, key, attributes);
    }

    /**
     * Create RSA private key.
     * @param key RSA key.
     * @return the PrivateKeyInfo.
     * @exception PkiException If the param is error.
     */
    public static PrivateKeyInfo NewRSA(RSAPrivateKey key) throws PkiException {
        return NewRSA(key, null);
    }

    /**
     * Create RSA private key.
     * @param key RSA key.
     * @param attributes Attribute set.
     * @return the PrivateKeyInfo.
     * @exception PkiException If the param is error.
     */
    public static PrivateKeyInfo NewRSA(RSAPrivateKey key, Attributes attributes) throws PkiException {
        AlgorithmIdentifier id = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.1");
        return new PrivateKeyInfo(0, id, key.getASN1Object().encode(), attributes);
    }

    /**
     * Neither array may be null. The arrays are equal only if they have the same length and the
     * same bytes.
     */
    private boolean byteArrayEquals(byte[] a, byte[] b) {
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; ++i)
            if (a[i] != b[i])
                return false;
        return true;
    }

    /**
     * Decodes a private key info from ASN.1 DER encoded bytes.
     * @param value  the private key info
     * @return the private key info
     * @exception ASN1Exception  on decoding error
     */
    public static PrivateKeyInfo decode(byte[] value) throws ASN1Exception {
        return new PrivateKeyInfo(value);
    }

    /**
     * Gets the ASN.1 type of Private Key Info.
     * @return the ASN.1 type
     */
    public static SequenceType getASN1Type() {
        return type;
    }

    /**
     * Returns -1 for an unknown OID. It must list the same OIDs as getKeyLength, because
     * pkcs5Encrypt only checks the key length before using this value.
     */
    private int getIVLength(String oid) {
        if (oid.equals("2.16.840.1.101.3.4.1.2"))
            return 16;
        if (oid.equals("2.16.840.1.101.3.4.1.22"))
            return 16;
        if (oid.equals("2.16.840.1.101.3.4.1.42"))
            return 16;
        if (oid.equals("1.2.840.113549.3.7"))
            return 8;
        if (oid.equals("1.3.6.1.4.1.18760.8.3"))
            return 16;
        if (oid.equals("1.3.6.1.4.1.18760.8.1"))
            return 16;
        if (oid.equals("1.3.6.1.4.1.18760.8.2"))
            return 16;
        return -1;
    }

    /**
     * Key sizes in bytes, for example 16, 24 or 32 for the three AES OIDs above and 24 with an
     * 8-byte IV for the DES-EDE3 OID. Returns -1 if the OID is unknown.
     */
    private int getKeyLength(String oid) {
        if (oid.equals("2.16.840.1.101.3.4.1.2"))
            return 16;
        if (oid.equals("2.16.840.1.101.3.4.1.22"))
            return 24;
        if (oid.equals("2.16.840.1.101.3.4.1.42"))
            return 32;
        if (oid.equals("1.2.840.113549.3.7"))
            return 24;
        if (oid.equals("1.3.6.1.4.1.18760.8.3"))
            return 16;
        if (oid.equals("1.3.6.1.4.1.18760.8.1"))
            return 16;
        if (oid.equals("1.3.6.1.4.1.18760.8.2"))
            return 16;
        return -1;
    }

    // Maps a digest algorithm OID to the matching HMAC PRF for PBKDF2.
    private AlgorithmIdentifier getPkcs5Prf(String oid) throws PkiException {
        String prfoid;
        if (oid.equals("1.3.14.3.2.26"))
            prfoid = "1.2.840.113549.2.7";
        else if (oid.equals("2.16.840.1.101.3.4.2.1"))
            prfoid = "1.2.840.113549.2.9";
        else if (oid.equals("2.16.840.1.101.3.4.2.4"))
            prfoid = "1.2.840.113549.2.8";
        else if (oid.equals("2.16.840.1.101.3.4.2.2"))
            prfoid = "1.2.840.113549.2.10";
        else if (oid.equals("2.16.840.1.101.3.4.2.3"))
            prfoid = "1.2.840.113549.2.11";
        else if (oid.equals("2.16.840.1.101.3.4.2.5"))
            prfoid = "1.2.840.113549.2.12";
        else if (oid.equals("2.16.840.1.101.3.4.2.6"))
            prfoid = "1.2.840.113549.2.13";
        else if (oid.equals("2.16.840.1.101.3.4.2.7"))
            prfoid = "2.16.840.1.101.3.4.2.13";
        else if (oid.equals("2.16.840.1.101.3.4.2.8"))
            prfoid = "2.16.840.1.101.3.4.2.14";
        else if (oid.equals("2.16.840.1.101.3.4.2.9"))
            prfoid = "2.16.840.1.101.3.4.2.15";
        else if (oid.equals("2.16.840.1.101.3.4.2.10"))
            prfoid = "2.16.840.1.101.3.4.2.16";
        else if (oid.equals("1.2.156.10197.1.401"))
            prfoid = "1.2.156.10197.1.401.3.1";
        else
            throw new PkiException("unsupport algo:" + oid);
        // The PRF identifier is built with NULL parameters. Any digest not listed above throws
        // instead.
        return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(prfoid);
    }

    /**
     * Casts this into an ASN.1 object.
     * @return the ASN.1 object
     */
    public Sequence getASN1Object() {
        return seq;
    }

    /**
     * Gets the private key.
     * @return the private key
     */
    public byte[] getPrivateKey() {
        return ((OctetString) seq.get(2)).getValue();
    }

    /**
     * Gets the private key algorithm identifier.
     * @return the private key algorithm identifier
     */
    public AlgorithmIdentifier getPrivateKeyAlgorithm() {
        ASN1Object obj = seq.get(1);
        return new AlgorithmIdentifier((Sequence) obj);
    }

    /**
     * Get the SM2 keypair from this private key info.
     * @return the keypair.
     * @throws PkiException If this is not an SM2 private key or the key pair is invalid.
     */
    public ECCKeyPair getSM2KeyPair() throws PkiException {
        ECPrivateKey pkey = ECPrivateKey.decode(getPrivateKey());
        String tmpOID = pkey.getNamedCurve();
        // A key that names no curve is accepted as SM2. Any other named curve is rejected.
        if (tmpOID == null || tmpOID.equals("1.2.156.10197.1.301")) {
            BigInteger d = pkey.getPrivateKey();
            byte[] pub = pkey.getPublicKey();
            if (pub != null) {
                // Only the uncompressed form is accepted: 65 bytes, made of 0x04, a 32-byte X and
                // a 32-byte Y.
                if (pub.length != 65)
                    throw new PkiException("bad sm2 public key length");
                if (pub[0] != 4)
                    throw new PkiException("bad sm2 public key");
                byte[] x = new byte[32];
                byte[] y = new byte[32];
                System.arraycopy(pub, 1, x, 0, 32);
                System.arraycopy(pub, 33, y, 0, 32);
                ECCKeyPair kp = new ECCKeyPair(d,
                        new net.belrerix.pki.algorithm.ecc.ECCPublicKey(new Point(Curve.getSM2Curve(),
                                new BigInteger(1, x), new BigInteger(1, y))));
                if (!kp.check())
                    throw new PkiException("bad sm2 keypair");
                return kp;
            } else {
                // With no embedded public key, the pair is built from d alone before it is
                // checked.
                ECCKeyPair kp = new ECCKeyPair(d);
                if (!kp.check())
                    throw new PkiException("bad sm2 keypair");
                return kp;
            }
        } else
            throw new PkiException("not sm2 private key");
    }

    /**
     * Gets the version of Private Key Info.
     * @return the version
     * @exception PkiException  on internal error
     */
    public int getVersion() throws PkiException {
        return ((net.belrerix.pki.encoding.asn1.Integer) seq.get(0)).getIntegerValue();
    }

    /**
     * Gets the attributes information.
     * @return the attributes information
     * @exception PkiException  on internal error
     */
    public Attributes getattributes() throws PkiException {
        // Three elements means the optional attributes at index 3 are absent.
        if (seq.size() == 3)
            return null;
        ASN1Object object = seq.get(3);
        return new Attributes((SetOf) ((TaggedValue) object).getInnerValue());
    }

    /**
     * Check if this private key is SM2 key.
     * @return true - yes, false - not.
     */
    public boolean isSM2() {
        // Any PkiException while reading the algorithm or its curve parameter means "not SM2"
        // rather than an error.
        try {
            AlgorithmIdentifier alg = getPrivateKeyAlgorithm();
            if (!alg.getOid().equals("1.2.840.10045.2.1"))
                return false;
            ASN1Object obj = alg.getParam();
            if (obj == null)
                return false;
            String tmpOID = ((ObjectIdentifier) obj.to(ObjectIdentifierType.getInstance())).getString();
            if (tmpOID.equals("1.2.156.10197.1.301"))
                return true;
            else
                return false;
        } catch (PkiException e1) {
            return false;
        }
    }

    /**
     * Checks whether this private key info matches the public key information.
     * @param publicKeyInfo  the subject public key information
     * @return true if this private key info matches the public key information
     * @exception PkiException  on internal error
     */
    public boolean match(SubjectPublicKeyInfo publicKeyInfo) throws PkiException {
        AlgorithmIdentifier privateKeyAlg = getPrivateKeyAlgorithm();
        String privateAlgOid = privateKeyAlg.getOid();
        AlgorithmIdentifier publicKeyAlg = publicKeyInfo.getAlgorithm();
        String publicAlgOid = publicKeyAlg.getOid();
        // An RSA private key matches only the three RSA-family public key OIDs. After that,
        // modulus and public exponent must both be equal.
        if (privateAlgOid.equals("1.2.840.113549.1.1.1")) {
            if (!publicAlgOid.equals("1.2.840.113549.1.1.1") &&
                    !publicAlgOid.equals("1.2.840.113549.1.1.7") &&
                    !publicAlgOid.equals("1.2.840.113549.1.1.10"))
                return false;
            // both RSA public key
            RSAPrivateKey privateKey = RSAPrivateKey.decode(getPrivateKey());
            RSAPublicKey publicKey = (RSAPublicKey) publicKeyInfo.getPublicKey();
            if (!privateKey.getModulus().equals(publicKey.getModulus()))
                return false;
            if (!privateKey.getPublicExponent().equals(publicKey.getPublicExponent()))
                return false;
            return true;
        } else if (privateAlgOid.equals("1.2.840.10045.2.1")) {
            if (!publicAlgOid.equals("1.2.840.10045.2.1") &&
                    !publicAlgOid.equals("1.3.132.1.13") &&
                    !publicAlgOid.equals("1.3.132.1.12"))
                return false;
            // Both sides must carry a curve parameter, and the curve OIDs must be equal; a missing
            // parameter counts as a mismatch.
            ASN1Object obj = privateKeyAlg.getParam();
            if (obj == null)
                return false;
            String tmpOID = ((ObjectIdentifier) obj.to(ObjectIdentifierType.getInstance())).getString();
            // check two EC curve
            obj = publicKeyAlg.getParam();
            if (obj == null)
                return false;
            if (!tmpOID.equals(((ObjectIdentifier) obj.to(ObjectIdentifierType.getInstance())).getString()))
                return false;
            // get private key
            ECPrivateKey pkey = ECPrivateKey.decode(getPrivateKey());
            // get public key
            BitString p = publicKeyInfo.getSubjectPublicKey();
            // The key is treated as whole bytes, so a bit string with unused bits cannot match.
            if (p.getUnusedBits() != 0)
                return false;
            byte[] pubkey = p.getValue();
            // check the pubkey Q=dG
            BigInteger d = pkey.getPrivateKey();
            Curve c = Curve.getCurve(tmpOID);
            if (c == null)
                return false;
            // Coordinate size is the curve's bit length rounded up to bytes. A 256-bit curve gives
            // 32, so 65 bytes are expected; a 521-bit curve gives 66 and 133 bytes.
            int curveKeySize = (c.getBits() + 7) / 8;
            if (pubkey.length != 1 + curveKeySize * 2)
                return false;
            // Only uncompressed points, with first byte 0x04, are compared.
            if (pubkey[0] != 4)
                return false;
            byte[] x = new byte[curveKeySize];
            byte[] y = new byte[curveKeySize];
            System.arraycopy(pubkey, 1, x, 0, curveKeySize);
            System.arraycopy(pubkey, 1 + curveKeySize, y, 0, curveKeySize);
            ECCKeyPair kp = new ECCKeyPair(d,
                    new net.belrerix.pki.algorithm.ecc.ECCPublicKey(new Point(c,
                            new BigInteger(1, x), new BigInteger(1, y))));
            if (!kp.check())
                return false;
            // check the pub-key
            byte[] embeddedPubkey = pkey.getPublicKey();
            // If the private key also embeds a public key, that copy must match the certificate's
            // key byte for byte as well.
            if (embeddedPubkey != null)
                return byteArrayEquals(pubkey, embeddedPubkey);
            return true;
        } else
            return false;
    }

    /**
     * Checks whether this private key info matches the certificate's public key.
     * @param cert  the X.509 certificate
     * @return true if this private key info matches the certificate's public key
     * @exception PkiException  on internal error
     * @see #match(SubjectPublicKeyInfo)
     */
    public boolean match(X509Certificate cert) throws PkiException {
        return match(cert.getSubjectPublicKeyInfo());
    }

    /**
     * PKCS#5 Encryption.
     * @param password Password.
     * @param prfOID Digest algorithm OID selecting the PRF: SHA1, SHA224, SHA256, SHA384, SHA512, SHA512/224, SHA512/256, SHA3-224, SHA3-256, SHA3-384, SHA3-512, SM3
     * @param pbkdf2IterationCount Iteration Count for PBKDF2.
     * @param saltLen Salt length.
     * @param kdf KDF.
     * @param encAlgoOID Encryption algorithm OID: AES-128-CBC, AES-192-CBC, AES-256-CBC, DES-EDE3-CBC, 1.3.6.1.4.1.18760.8.1, 1.3.6.1.4.1.18760.8.2, 1.3.6.1.4.1.18760.8.3
     * @param encrypter Symmetric encrypter.
     * @param rand Random generator.
     * @return the encrypted PrivateKeyInfo.
     * @exception PkiException If there is error parameters or algo.
     */
    public EncryptedPrivateKeyInfo pkcs5Encrypt(byte[] password, String prfOID, int pbkdf2IterationCount, int saltLen, IKDF kdf, String encAlgoOID, SymEncrypter encrypter, SecureRandomGenerator rand) throws PkiException {
        // saltLen is passed straight to the generator; this method does not check it.
        byte[] saltvalue = rand.generate(saltLen);

        // The key-length check also covers getIVLength, because both tables list the same OIDs; an
        // unknown OID fails here before any key is derived.
        int keyLen = getKeyLength(encAlgoOID);
        if (keyLen < 0) {
            throw new PkiException("unsupport enc algo:" + encAlgoOID);
        }
        byte[] ivv = rand.generate(getIVLength(encAlgoOID));

        // The PBKDF2 parameters carry the salt, the iteration count and the PRF chosen from
        // prfOID. The same kdfAlgId goes both to the KDF and into the output, so the result can be
        // decrypted.
        PBKDF2Params pbkdf2Param = new PBKDF2Params(saltvalue, pbkdf2IterationCount, getPkcs5Prf(prfOID));
        AlgorithmIdentifier kdfAlgId = new AlgorithmIdentifier("1.2.840.113549.1.5.12", pbkdf2Param.getASN1Object());
        // Derives exactly keyLen bytes, for example 32 for the AES-256 OID.
        byte[] encKey = kdf.kdf(kdfAlgId, password, null, keyLen);
        // DER
        byte[] tmp = getASN1Object().encode();
        // The random IV is stored as the cipher parameter, so it goes into the output next to the
        // ciphertext.
        AlgorithmIdentifier encAlgId = new AlgorithmIdentifier(encAlgoOID, new OctetString(ivv));

        byte[] encData = encrypter.cipher(true, encKey, encAlgId, tmp, 0, tmp.length);

        // take care of the pass data
        Arrays.fill(tmp, (byte) 0);

        // The plaintext and the derived key are cleared only after cipher() has used them.
        Arrays.fill(encKey, (byte) 0);

        PBES2Params pbes2Param = new PBES2Params(kdfAlgId, encAlgId);
        // The result wraps the PBKDF2 and cipher identifiers in PBES2 parameters, followed by the
        // ciphertext.
        AlgorithmIdentifier algId = new AlgorithmIdentifier("1.2.840.113549.1.5.13", pbes2Param.getASN1Object());
        return new EncryptedPrivateKeyInfo(algId, encData);
    }

}
