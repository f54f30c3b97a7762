/*
 * Wraps one ASN.1 GeneralSubtree sequence: a GeneralName base followed by optional tagged minimum
 * and maximum integers. An instance comes from an existing Sequence checked against the registered
 * type, from DER bytes through decode, or from a base and its bounds. The getters read fields back
 * from the shared seq, by position or by field name. The int getters map an absent maximum to -1
 * and an absent minimum to 0, while the BigInteger getters return null for either.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class GeneralSubtree
{
    /**
     * Schema objects are looked up by name once, at class load, from the type manager singleton
     * and then cast; the two tagged types wrap the bounds when a subtree is built.
     */
    private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("GeneralSubtree");
    private static final TaggedType minimumType = (TaggedType)ASN1TypeManager.getInstance().get("GeneralSubtree.minimum");
    private static final TaggedType maximumType = (TaggedType)ASN1TypeManager.getInstance().get("GeneralSubtree.maximum");
    private Sequence seq;
    
    public GeneralSubtree(Sequence seq) throws PkiException
    {
        // Rejects any sequence whose structure does not fit the GeneralSubtree type, so the
        // getters below can cast its fields without checking them.
        if(!type.match(seq)) throw new PkiException("not GeneralSubtree");
        this.seq = seq;
    }
    
    /**
     * A negative maximum means "no maximum", and that field is then left out. For example, (base,
     * 0, -1) encodes only the base, while (base, 2, 2) encodes both bounds.
     */
    public GeneralSubtree(GeneralName base, int minimum, int maximum) throws PkiException
    {
        if(minimum < 0) throw new PkiException("minimum must >=0");
        // A negative maximum skips the order check, so (base, 5, -1) is accepted while (base, 5,
        // 3) throws.
        if(maximum >= 0 && maximum < minimum) throw new PkiException("maximum must >=minimum");
        
        this.seq = new Sequence(type);
        // The base goes in first, and getBase reads it back at index 0.
        this.seq.add(base.getASN1Object());
        // The minimum is written only when it differs from its default of 0.
        if(minimum != 0) this.seq.add(new TaggedValue(this.minimumType, new net.belrerix.pki.encoding.asn1.Integer(minimum)));
        if(maximum >= 0)
        {
            this.seq.add(new TaggedValue(this.maximumType, new net.belrerix.pki.encoding.asn1.Integer(maximum)));
        }
    }
    
    private GeneralSubtree(byte[] derStream) throws ASN1Exception
    {
        this.seq = (Sequence)ASN1Object.decode(derStream, type);
    }
    
    public static GeneralSubtree decode(byte[] derStream) throws ASN1Exception
    {
        return new GeneralSubtree(derStream);
    }
    
    public static SequenceType getASN1Type()
    {
        return type;
    }
    
    public ASN1Object getASN1Object()
    {
        return this.seq;
    }
    
    public GeneralName getBase() throws PkiException
    {
        return new GeneralName((TaggedValue)this.seq.get(0));
    }
    
    public int getMaximum() throws PkiException
    {
        ASN1Object obj = this.seq.get("maximum");
        // Returning -1 for an absent maximum mirrors the constructor's convention, and a stored
        // negative value throws, so -1 can only mean absent.
        if(obj == null) return -1;
        int value = ((net.belrerix.pki.encoding.asn1.Integer)((TaggedValue)obj).getInnerValue()).getIntegerValue();
        if(value < 0) throw new PkiException("maximum < 0");
        return value;
    }

    public BigInteger getMaximumValue()
    {
        // Unlike getMaximum, this returns the value with no sign or range check, and null when the
        // field is absent.
        ASN1Object obj = this.seq.get("maximum");
        if(obj == null) return null;
        return ((net.belrerix.pki.encoding.asn1.Integer)((TaggedValue)obj).getInnerValue()).getValue();
    }

    /**
     * Returns the default 0 when minimum is absent.
     */
    public int getMinimum()  throws PkiException
    {
        ASN1Object obj = this.seq.get("minimum");
        if(obj == null) return 0;
        int value = ((net.belrerix.pki.encoding.asn1.Integer)((TaggedValue)obj).getInnerValue()).getIntegerValue();
        if(value < 0) throw new PkiException("minimum < 0");
        return value;
    }

    public BigInteger getMinimumValue()
    {
        // Returns null, not the default 0, when minimum is absent; callers that need the default
        // use getMinimum.
        ASN1Object obj = this.seq.get("minimum");
        if(obj == null) return null;
        return ((net.belrerix.pki.encoding.asn1.Integer)((TaggedValue)obj).getInnerValue()).getValue();
    }
}
