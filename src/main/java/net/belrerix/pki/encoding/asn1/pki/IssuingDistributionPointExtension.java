/*
 * Models the IssuingDistributionPoint sequence as an extension body: an optional distributionPoint
 * name, four boolean flags and an optional onlySomeReasons bit string. An instance wraps a
 * type-checked Sequence, is decoded from DER, or is built field by field from arguments. Every
 * getter then reads the same seq by field name and unwraps the TaggedValue around that field.
 * Building enforces that at most one of the three onlyContains flags is TRUE, while indirectCRL is
 * left free.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class IssuingDistributionPointExtension extends ExtensionObject
{
    /**
     * Each field's tagged type is looked up by its dotted schema name once, at class load, and the
     * building constructor wraps every value it adds in the matching one.
     */
    private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("IssuingDistributionPoint");
    private static final TaggedType distributionPointType = (TaggedType)ASN1TypeManager.getInstance().get("IssuingDistributionPoint.distributionPoint");
    private static final TaggedType onlyContainsUserCertsType = (TaggedType)ASN1TypeManager.getInstance().get("IssuingDistributionPoint.onlyContainsUserCerts");
    private static final TaggedType onlyContainsCACertsType = (TaggedType)ASN1TypeManager.getInstance().get("IssuingDistributionPoint.onlyContainsCACerts");
    private static final TaggedType onlySomeReasonsType = (TaggedType)ASN1TypeManager.getInstance().get("IssuingDistributionPoint.onlySomeReasons");
    private static final TaggedType indirectCRLType = (TaggedType)ASN1TypeManager.getInstance().get("IssuingDistributionPoint.indirectCRL");
    private static final TaggedType onlyContainsAttributeCertsType = (TaggedType)ASN1TypeManager.getInstance().get("IssuingDistributionPoint.onlyContainsAttributeCerts");
    
    private Sequence seq;

    public IssuingDistributionPointExtension(Sequence seq) throws PkiException
    {
        // Only the structure is checked here; the one-of-three onlyContains rule is enforced only
        // by the building constructor.
        if(!type.match(seq)) throw new PkiException("not IssuingDistributionPointExtension");
        this.seq = seq;
    }

    /**
     * A null distributionPoint or onlySomeReasons is left out of the encoding. A FALSE flag equals
     * its DEFAULT and is left out on encoding as DER requires.
     */
    public IssuingDistributionPointExtension(
            DistributionPointName distributionPoint,
            boolean onlyContainsUserCerts,
            boolean onlyContainsCACerts,
            BitString onlySomeReasons,
            boolean indirectCRL,
            boolean onlyContainsAttributeCerts) throws PkiException
    {
        // Counts the TRUE onlyContains flags: user and CA both TRUE gives 2 and throws, while user
        // TRUE with indirectCRL TRUE gives 1 and is accepted.
        int onlyContainerCount = 0;
        if(onlyContainsUserCerts)
        {
            onlyContainerCount++;
        }
        if(onlyContainsCACerts)
        {
            onlyContainerCount++;
        }
        if(onlyContainsAttributeCerts)
        {
            onlyContainerCount++;
        }
        
        if(onlyContainerCount>1) throw new PkiException("at most one of onlyContainsUserCerts, onlyContainsCACerts and onlyContainsAttributeCerts may be set to TRUE");
        
        this.seq = new Sequence(type);
        // Fields are added in the order distributionPoint, onlyContainsUserCerts,
        // onlyContainsCACerts, onlySomeReasons, indirectCRL, onlyContainsAttributeCerts.
        if(distributionPoint != null)
        {
            // The name's own ASN.1 object is wrapped in the distributionPoint tag, and
            // getDistributionPoint removes that wrapper again.
            this.seq.add(new TaggedValue(distributionPointType, distributionPoint.getASN1Object()));
        }
        // Each flag adds an element whether it is TRUE or FALSE, unlike distributionPoint and
        // onlySomeReasons, which are skipped when null.
        if(onlyContainsUserCerts)
        {
            this.seq.add(new TaggedValue(onlyContainsUserCertsType, net.belrerix.pki.encoding.asn1.Boolean.True));
        }
        else
        {
            // FALSE equals the DEFAULT, so the encoder leaves it out; the is* getters then read the
            // schema's default.
            this.seq.add(new TaggedValue(onlyContainsUserCertsType, net.belrerix.pki.encoding.asn1.Boolean.False));
        }
        if(onlyContainsCACerts)
        {
            this.seq.add(new TaggedValue(onlyContainsCACertsType, net.belrerix.pki.encoding.asn1.Boolean.True));
        }
        else
        {
            this.seq.add(new TaggedValue(onlyContainsCACertsType, net.belrerix.pki.encoding.asn1.Boolean.False));
        }
        if(onlySomeReasons != null)
        {
            this.seq.add(new TaggedValue(onlySomeReasonsType, onlySomeReasons));
        }
        // indirectCRL does not enter the onlyContains count, so it may be TRUE alongside any one
        // of those flags.
        if(indirectCRL)
        {
            this.seq.add(new TaggedValue(indirectCRLType, net.belrerix.pki.encoding.asn1.Boolean.True));
        }
        else
        {
            this.seq.add(new TaggedValue(indirectCRLType, net.belrerix.pki.encoding.asn1.Boolean.False));
        }
        if(onlyContainsAttributeCerts)
        {
            this.seq.add(new TaggedValue(onlyContainsAttributeCertsType, net.belrerix.pki.encoding.asn1.Boolean.True));
        }
        else
        {
            this.seq.add(new TaggedValue(onlyContainsAttributeCertsType, net.belrerix.pki.encoding.asn1.Boolean.False));
        }
    }
    
    private IssuingDistributionPointExtension(byte[] derStream) throws ASN1Exception
    {
        this.seq = (Sequence)ASN1Object.decode(derStream, type);
    }
    
    public static IssuingDistributionPointExtension decode(byte[] derStream) throws ASN1Exception
    {
        return new IssuingDistributionPointExtension(derStream);
    }
    
    public static SequenceType getASN1Type()
    {
        return type;
    }
    
    @Override
    public ASN1Object getASN1Object()
    {
        return this.seq;
    }
    
    public DistributionPointName getDistributionPoint() throws PkiException
    {
        ASN1Object v = this.seq.get("distributionPoint");
        if(v == null) return null;
        // Two layers are removed: first the outer tagged field, then its inner value, which is
        // itself a TaggedValue and is what DistributionPointName takes.
        return new DistributionPointName((TaggedValue)((TaggedValue)v).getInnerValue());
    }
    
    public BitString getOnlySomeReasons()
    {
        ASN1Object v = this.seq.get("onlySomeReasons");
        if(v == null) return null;
        // Returns null when the field is absent; otherwise it returns the inner BitString object
        // held in the sequence.
        return (BitString)((TaggedValue)v).getInnerValue();
    }
    
    /**
     * Unlike getDistributionPoint, this getter and the three below have no absent-field branch:
     * an absent flag reads as its DEFAULT FALSE from the schema.
     */
    public boolean isIndirectCRL()
    {
        return ((net.belrerix.pki.encoding.asn1.Boolean)((TaggedValue)this.seq.get("indirectCRL")).getInnerValue()).isTrue();
    }
    
    public boolean isOnlyContainsAttributeCerts()
    {
        return ((net.belrerix.pki.encoding.asn1.Boolean)((TaggedValue)this.seq.get("onlyContainsAttributeCerts")).getInnerValue()).isTrue();
    }
    
    public boolean isOnlyContainsCACerts()
    {
        return ((net.belrerix.pki.encoding.asn1.Boolean)((TaggedValue)this.seq.get("onlyContainsCACerts")).getInnerValue()).isTrue();
    }
    
    public boolean isOnlyContainsUserCerts()
    {
        return ((net.belrerix.pki.encoding.asn1.Boolean)((TaggedValue)this.seq.get("onlyContainsUserCerts")).getInnerValue()).isTrue();
    }
}
