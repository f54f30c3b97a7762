/*
 * Pairs a key-agreement recipient identifier with the key encrypted for that recipient in a
 * two-member SEQUENCE. Instances come from the two parts, from a sequence the registered type
 * accepts, or from DER. The getters read index 0 and index 1, and the identifier is wrapped again
 * on each read.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class RecipientEncryptedKey {
    
    private static final SequenceType type;
    static{
        type=(SequenceType) ASN1TypeManager.getInstance().get("RecipientEncryptedKey");
    }
    
    private Sequence seq;
    
    public RecipientEncryptedKey(Sequence seq)throws PkiException {
        if(!type.match(seq))
            throw new PkiException("not RecipientEncryptedKey");
        this.seq=seq;
    }
    
    /**
     * The identifier goes first and the encrypted key second, which is the order getRid and
     * getEncryptedKey read.
     */
    public RecipientEncryptedKey(KeyAgreeRecipientIdentifier krid,byte[] encryptedKey){
        seq=new Sequence(type);
        seq.add(krid.getASN1Object());
        seq.add(new OctetString(encryptedKey));
    }
    
    /**
     * Unlike its sibling classes, this DER constructor is public and turns a null decode result
     * into a PkiException; decode forwards to it.
     */
    public RecipientEncryptedKey(byte[] der)throws PkiException {
        Sequence seq=(Sequence) ASN1Object.decode(der, type);
        if(seq==null)throw new PkiException("bad RecipientEncryptedKey encode");
        this.seq=seq;
    }
    
    public static RecipientEncryptedKey decode(byte[] der)throws PkiException {
        return new RecipientEncryptedKey(der);
    }
    
    public static SequenceType getASN1Type(){
        return type;
    }
    
    public Sequence getASN1Object() {
        return seq;
    }
    
    public byte[] getEncryptedKey(){
        return ((OctetString)seq.get(1)).getValue();
    }
    
    /**
     * Each call builds a new KeyAgreeRecipientIdentifier from member 0, and that constructor may
     * throw PkiException.
     */
    public KeyAgreeRecipientIdentifier getRid()throws PkiException {
        return new KeyAgreeRecipientIdentifier(seq.get(0));
    }
}
