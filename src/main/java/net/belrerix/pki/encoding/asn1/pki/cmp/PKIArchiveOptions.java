/*
 * Represents a CHOICE of three archive options, each carried as a context-tagged value whose tag
 * number identifies the chosen alternative: 0 for an encrypted key, 1 for key generation
 * parameters held as an OCTET STRING, and 2 for a BOOLEAN. Factory methods build the tagged value
 * from the matching per-alternative tagged type, and every path, including decode, passes through
 * the single constructor's match check. Readers switch on getType, so an accessor for an
 * alternative that is not chosen returns null or false rather than throwing.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/*
 PKIArchiveOptions ::= CHOICE {
            encryptedPrivKey     [0] EncryptedKey,
            -- the actual value of the private key
            keyGenParameters     [1] KeyGenParameters,
            -- parameters which allow the private key to be re-generated
            archiveRemGenPrivKey [2] BOOLEAN }
           -- set to TRUE if sender wishes receiver to archive the private
           -- key of a key pair that the receiver generates in response to
           -- this request; set to FALSE if no archival is desired.
 */
public final class PKIArchiveOptions {
    private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("PKIArchiveOptions");
    /**
     * Tagged types for each alternative are fetched once by their qualified names, so the
     * factories produce the exact tag the CHOICE expects.
     */
    private static final TaggedType encryptedPrivKeyType = (TaggedType) ASN1TypeManager.getInstance()
            .get("PKIArchiveOptions.encryptedPrivKey");
    private static final TaggedType keyGenParametersType = (TaggedType) ASN1TypeManager.getInstance()
            .get("PKIArchiveOptions.keyGenParameters");
    private static final TaggedType archiveRemGenPrivKeyType = (TaggedType) ASN1TypeManager.getInstance()
            .get("PKIArchiveOptions.archiveRemGenPrivKey");

    public PKIArchiveOptions(TaggedValue value) throws PkiException {
        if (!type.match(value))
            throw new PkiException("not PKIArchiveOptions");
        this.value = value;
    }

    /**
     * Encodes the flag with the shared Boolean True or False instance under tag 2.
     */
    public static PKIArchiveOptions NewArchiveRemGenPrivKey(boolean archiveRemGenPrivKey) throws PkiException {
        return new PKIArchiveOptions(new TaggedValue(archiveRemGenPrivKeyType,
                archiveRemGenPrivKey ? net.belrerix.pki.encoding.asn1.Boolean.True : net.belrerix.pki.encoding.asn1.Boolean.False));
    }
    
    public static PKIArchiveOptions NewEncryptedPrivKey(EncryptedKey encryptedPrivKey) throws PkiException {
        return new PKIArchiveOptions(new TaggedValue(encryptedPrivKeyType, encryptedPrivKey.getASN1Object()));
    }
    
    /**
     * keyEncipherment is wrapped in an OCTET STRING.
     */
    public static PKIArchiveOptions NewKeyGenParameters(byte[] keyEncipherment) throws PkiException {
        return new PKIArchiveOptions(new TaggedValue(keyGenParametersType, new OctetString(keyEncipherment)));
    }

    public static PKIArchiveOptions decode(byte[] encoded) throws PkiException {
        TaggedValue value = (TaggedValue) ASN1Object.decode(encoded, type);
        return new PKIArchiveOptions(value);
    }

    public static ChoiceType getASN1Type() {
        return type;
    }

    private TaggedValue value;

    public ASN1Object getASN1Object() {
        return this.value;
    }

    /**
     * Returns null unless tag 0 is chosen; otherwise the untagged inner value is handed to
     * EncryptedKey.
     */
    public EncryptedKey getEncryptedPrivKey() throws PkiException {
        if (getType() != PKIArchiveOptions.ENCRYPTED_PRIVKEY_TYPE)
            return null;
        return new EncryptedKey(getValue());
    }

    public byte[] getKeyEncipherment() {
        if (getType() != PKIArchiveOptions.KEYGEN_PARAMETERS_TYPE)
            return null;
        return ((OctetString) getValue()).getValue();
    }

    /**
     * Gives the tag number of the held value; compare it with the three constants below to see
     * which alternative is set.
     */
    public int getType() {
        return this.value.getTagNumber();
    }

    public ASN1Object getValue() {
        return this.value.getInnerValue();
    }

    /**
     * Returns false both when tag 2 holds FALSE and when another alternative is chosen, so check
     * getType first if the two cases must be told apart.
     */
    public boolean isArchiveRemGenPrivKey() {
        if (getType() != PKIArchiveOptions.ARCHIVE_REM_GEN_PRIVKEY_TYPE)
            return false;
        return ((net.belrerix.pki.encoding.asn1.Boolean) getValue()).isTrue();
    }

    public static final int ENCRYPTED_PRIVKEY_TYPE = 0;
    public static final int KEYGEN_PARAMETERS_TYPE = 1;
    public static final int ARCHIVE_REM_GEN_PRIVKEY_TYPE = 2;
}
