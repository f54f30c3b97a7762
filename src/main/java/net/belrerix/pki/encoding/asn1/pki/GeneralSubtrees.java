/*
 * Holds a SEQUENCE OF GeneralSubtree that starts empty and grows with add, comes from an existing
 * SequenceOf after a type check, or is decoded from DER. Each element is stored as its ASN.1
 * object and wrapped again as a new GeneralSubtree on every get. Encoding through getASN1Object
 * needs at least one added or decoded element.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class GeneralSubtrees
{
    private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance().get("GeneralSubtrees");
    private SequenceOf seqOf;
    
    public GeneralSubtrees()
    {
        this.seqOf = new SequenceOf(type);
    }
    
    public GeneralSubtrees(SequenceOf seqOf) throws PkiException
    {
        if(!type.match(seqOf)) throw new PkiException("not GeneralSubtrees");
        this.seqOf = seqOf;
    }
    
    private GeneralSubtrees(byte[] derStream) throws ASN1Exception
    {
        this.seqOf = (SequenceOf)ASN1Object.decode(derStream, type);
    }
    
    public static GeneralSubtrees decode(byte[] derStream) throws ASN1Exception
    {
        return new GeneralSubtrees(derStream);
    }
    
    public static SequenceOfType getASN1Type()
    {
        return type;
    }
    
    public void add(GeneralSubtree generalSubtree) throws ASN1Exception
    {
        this.seqOf.add(generalSubtree.getASN1Object());
    }
    
    public GeneralSubtree get(int index) throws PkiException
    {
        ASN1Object obj = this.seqOf.get(index);
        // A null element from the underlying list is passed through as null instead of being
        // wrapped.
        if(obj == null) return null;
        return new GeneralSubtree((Sequence)obj);
    }
    
    public ASN1Object getASN1Object() throws PkiException
    {
        // An empty list is refused here rather than in add or the constructors, so an empty
        // instance can exist but cannot be encoded.
        if(size() == 0) throw new PkiException("not GeneralSubtrees");
        return this.seqOf;
    }
    
    public int size()
    {
        return this.seqOf.size();
    }
}
