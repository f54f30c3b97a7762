/*
 * Carries a single GeneralizedTime value as an extension body. It is built from a Date, optionally
 * with the containsmls flag passed on to GeneralizedTime, or decoded from DER against the
 * GeneralizedTimeType singleton. getASN1Object hands out the stored value, and getTime converts it
 * back to a Date.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.GeneralizedTimeType;

public final class GeneralizedTimeExtension extends ExtensionObject
{
    private GeneralizedTime value;
    
    public GeneralizedTimeExtension(Date value) throws ASN1Exception
    {
        this.value = new GeneralizedTime(value);
    }
    
    public GeneralizedTimeExtension(Date value, boolean containsmls) throws ASN1Exception
    {
        this.value = new GeneralizedTime(value, containsmls);
    }
    
    private GeneralizedTimeExtension(byte[] derStream) throws ASN1Exception
    {
        // The decoded object is cast to GeneralizedTime, the same type that getASN1Type reports.
        this.value = (GeneralizedTime)ASN1Object.decode(derStream, GeneralizedTimeType.getInstance());
    }
    
    public static GeneralizedTimeExtension decode(byte[] derStream) throws ASN1Exception
    {
        return new GeneralizedTimeExtension(derStream);
    }
    
    public static GeneralizedTimeType getASN1Type()
    {
        return GeneralizedTimeType.getInstance();
    }
    
    @Override
    public ASN1Object getASN1Object()
    {
        return this.value;
    }
    
    public Date getTime() throws ASN1Exception
    {
        return this.value.getTime();
    }
}
