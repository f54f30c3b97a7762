/*
 * Keeps an ordered list of RecipientEncryptedKey entries as a SEQUENCE OF. The no-argument
 * constructor starts with an empty list, and add appends each entry's sequence. An existing list
 * can be wrapped after a type check or decoded from DER. get rebuilds an entry wrapper for a given
 * position.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class RecipientEncryptedKeys {
    
    /**
     * The list type is built here around the registered element type, so only the element
     * definition has to be looked up.
     */
    private static final SequenceOfType type;
    static{
        type=new SequenceOfType(ASN1TypeManager.getInstance()
                .get("RecipientEncryptedKey"));
    }
    private SequenceOf seqOf;
    public RecipientEncryptedKeys(){
        seqOf=new SequenceOf(type);
    }
    
    public RecipientEncryptedKeys(SequenceOf seqOf) throws PkiException {
        if(!type.match(seqOf)) throw new PkiException("not RecipientEncryptedKeys");
        this.seqOf=seqOf;
    }
    private RecipientEncryptedKeys(byte[] der) throws ASN1Exception {
        this.seqOf=(SequenceOf) ASN1Object.decode(der, type);
    }
    
    public static RecipientEncryptedKeys decode(byte[] der) throws ASN1Exception {
        return new RecipientEncryptedKeys(der);
    }
    
    public static SequenceOfType getASN1Type(){
        return type;
    }
    /**
     * Stores the entry's ASN.1 sequence rather than rek itself, so get later returns a new
     * wrapper.
     */
    public void add(RecipientEncryptedKey rek) throws ASN1Exception {
        seqOf.add(rek.getASN1Object());
    }
    
    /**
     * The valid range of i is that of the underlying SequenceOf. Each call checks the element
     * again in RecipientEncryptedKey's constructor, which may throw.
     */
    public RecipientEncryptedKey get(int i) throws PkiException {
        return new RecipientEncryptedKey((Sequence)seqOf.get(i));
    }
    
    public SequenceOf getASN1Object() {
        return seqOf;
    }
    
    public int size() {
        return seqOf.size();
    }
    
}
