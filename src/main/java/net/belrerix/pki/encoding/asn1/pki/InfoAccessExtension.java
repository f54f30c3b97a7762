/*
 * Wraps the AuthorityInfoAccessSyntax SEQUENCE OF AccessDescription as an extension body. It
 * starts empty and grows with add, or is decoded from DER. get wraps the element at an index as a
 * new AccessDescription, and getASN1Object returns the shared list.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class InfoAccessExtension extends ExtensionObject
{
    private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance().get("AuthorityInfoAccessSyntax");
    private SequenceOf seqOf;
    
    public InfoAccessExtension()
    {
        this.seqOf = new SequenceOf(type);
    }
    
    private InfoAccessExtension(byte[] derStream) throws ASN1Exception
    {
        this.seqOf = (SequenceOf)ASN1Object.decode(derStream, type);
    }
    
    public static InfoAccessExtension decode(byte[] derStream) throws ASN1Exception
    {
        return new InfoAccessExtension(derStream);
    }
    
    public static SequenceOfType getASN1Type()
    {
        return type;
    }
    
    public void add(AccessDescription description) throws ASN1Exception
    {
        this.seqOf.add(description.getASN1Object());
    }
    
    public AccessDescription get(int index) throws PkiException
    {
        ASN1Object obj = this.seqOf.get(index);
        if(obj == null) return null;
        // A null element from the list comes back as null; any other element is cast to Sequence
        // before it is wrapped.
        return new AccessDescription((Sequence)obj);
    }
    
    @Override
    public ASN1Object getASN1Object() throws PkiException
    {
        // At least one description is needed before encoding, and this is the only place emptiness
        // is checked.
        if(size() == 0) throw new PkiException("not InfoAccessExtension");
        return this.seqOf;
    }
    
    public int size()
    {
        return this.seqOf.size();
    }
}
