/*
 * Represents a password-based CMS recipient as one SEQUENCE holding a version, an optional key
 * derivation algorithm, a key encryption algorithm and the encrypted key. The sequence is kept
 * inside an ASN1Data named after the type, so the getters fetch fields by name or by a dotted path
 * rather than by index. Construction from parts, from a matching sequence, or from DER all end by
 * wrapping the sequence this same way.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

public final class PasswordRecipientInfo {
    
    private static final SequenceType type;
    static{
        type=(SequenceType) ASN1TypeManager.getInstance().get("PasswordRecipientInfo");
    }
    
    /**
     * Named view over the sequence; getASN1Object returns its underlying value.
     */
    private ASN1Data data;
    
    /**
     * The key encryption algorithm and the encrypted key are required, and each throws when null;
     * the derivation algorithm may be null.
     */
    public PasswordRecipientInfo(int version,AlgorithmIdentifier keyDerivationAlgorithm,
                                 AlgorithmIdentifier keyEncryptionAlgorithm,byte[] encryptedKey)throws PkiException {
        if(keyEncryptionAlgorithm==null)throw new PkiException("keyEncryptionAlgorithm is NULL");
        if(encryptedKey==null)throw new PkiException("encryptedKey is NULL");
        Sequence seq=new Sequence(type);
        // This is the library's ASN.1 integer, written fully qualified because its simple name
        // matches java.lang.Integer.
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
        // Field order is version, then the tag 0 derivation algorithm when given, then the key
        // encryption algorithm, then the encrypted key. When the derivation algorithm is null, the
        // tag is left out entirely.
        if(keyDerivationAlgorithm!=null)
            seq.add(new TaggedValue(ASN1Object.Context,0,true,
                                    keyDerivationAlgorithm.getASN1Object()));
        seq.add(keyEncryptionAlgorithm.getASN1Object());
        seq.add(new OctetString(encryptedKey));
        data=new ASN1Data("PasswordRecipientInfo",seq);
    }
    
    public PasswordRecipientInfo(Sequence seq) throws PkiException {
        if(!type.match(seq))
            throw new PkiException("not PasswordRecipientInfo");
        data=new ASN1Data("PasswordRecipientInfo",seq);
    }
    private PasswordRecipientInfo(byte[] der) throws ASN1Exception{
        Sequence seq=(Sequence) ASN1Object.decode(der, type);
        this.data=new ASN1Data("PasswordRecipientInfo",seq);
    }
    
    public static PasswordRecipientInfo decode(byte[] der)throws ASN1Exception{
        return new PasswordRecipientInfo(der);
    }
    public static SequenceType getASN1Type(){
        return type;
    }
    
    public ASN1Object getASN1Object(){
        return data.getValue();
    }
    
    public byte[] getEncryptedKey(){
        return ((OctetString)data.getValue("encryptedKey")).getValue();
    }
    public AlgorithmIdentifier getKeyDerivationAlgorithm(){
        // The path "keyDerivationAlgorithm.value" reaches inside the tag 0 wrapper, and null means
        // the optional field is absent.
        ASN1Object obj=data.getValue("keyDerivationAlgorithm.value");
        if(obj==null)return null;
        return new AlgorithmIdentifier((Sequence)obj);
    }
    /**
     * The field is required, so no null check is made before the cast.
     */
    public AlgorithmIdentifier getKeyEncryptionAlgorithm(){
        return new AlgorithmIdentifier((Sequence)data.getValue("keyEncryptionAlgorithm"));
    }
    public int getVersion()throws PkiException{
        return ((net.belrerix.pki.encoding.asn1.Integer)data.getValue("version")).getIntegerValue();
    }
}
