/*
 * Names a CMS recipient either by issuer and serial number, stored as an untagged SEQUENCE, or by
 * subject key identifier, stored as an octet string under context tag 0. Constructors take a
 * certificate, a ready ASN.1 object, or DER, and the factories build either form from its parts.
 * getType tells the forms apart only by whether the value is a Sequence, and
 * getSubjectKeyIdentifier and match branch on the same test.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class RecipientIdentifier
{
    /**
     * These are the codes getType returns, and they are the only ones the certificate constructor
     * accepts.
     */
    public static final int ISSUER_SN_TYPE=1;
    public static final int SUBJECT_KEYID_TYPE=2;

    /**
     * The choice definition is looked up by name in the shared type manager once, when the class
     * loads.
     */
    private static final ChoiceType type;
    static{
        type=(ChoiceType) ASN1TypeManager.getInstance().get("RecipientIdentifier");
    }

    private ASN1Object value;

    /**
     * Any other code throws before the certificate is read.
     */
    public RecipientIdentifier(int IDType,X509Certificate cert) throws PkiException{
        if(IDType!=ISSUER_SN_TYPE&&IDType!=SUBJECT_KEYID_TYPE)
            throw new PkiException("bad type "+IDType);
        if(IDType==ISSUER_SN_TYPE){
            value=new IssuerAndSerialNumber(cert).getASN1Object();
        }else{
            // The key-id form needs the certificate's subject key identifier extension. A missing
            // extensions block and a missing entry both throw.
            Extensions ext=cert.getExtensions();
            if(ext==null)
                throw new PkiException("cert has not subject key identifier extension");
            Extension ee=ext.get("2.5.29.14");
            if(ee==null)
                throw new PkiException("cert has not subject key identifier extension");
            OctetStringExtension ose=(OctetStringExtension)ee.getExtensionObject();
            // Context tag 0 marks the key-id branch.
            value=new TaggedValue(ASN1Object.Context,0,true,ose.getASN1Object());
        }
    }

    /**
     * Factory results also pass through here, so they are checked against the choice type.
     */
    public RecipientIdentifier(ASN1Object obj) throws PkiException {
        if(!type.match(obj))
            throw new PkiException("no RecipientIdentifier");
        value=obj;
    }

    private RecipientIdentifier(byte[] der) throws ASN1Exception {
         value=ASN1Object.decode(der, type);
    }

    public static RecipientIdentifier NewIssuerAndSerialNumber(IssuerAndSerialNumber ias)
            throws PkiException{
        return new RecipientIdentifier(ias.getASN1Object());
    }

    public static RecipientIdentifier NewSubjectKeyIdentifier(byte[] subjectKeyIdentifier)
            throws PkiException{
        return new RecipientIdentifier(new TaggedValue(ASN1Object.Context,0,
                true,new OctetString(subjectKeyIdentifier)));
    }

    public static RecipientIdentifier decode(byte[] der) throws ASN1Exception {
        return new RecipientIdentifier(der);
    }

    public static ChoiceType getASN1Type(){
        return type;
    }

    public ASN1Object getASN1Object(){
        return value;
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() throws PkiException {
        if(this.value instanceof Sequence){
            return new IssuerAndSerialNumber((Sequence)this.value);
        }
        return null;
    }

    /**
     * Returns null for the issuer/serial form. Any other value is read as a tag 0 wrapper around
     * an octet string.
     */
    public byte[] getSubjectKeyIdentifier(){
        if(this.value instanceof Sequence)
            return null;
        return ((OctetString)((TaggedValue)this.value).getInnerValue()).getValue();
    }

    /**
     * This is a two-way test: any value that is not a Sequence counts as SUBJECT_KEYID_TYPE, and
     * there is no -1 result as there is in OriginatorIdentifierOrKey.
     */
    public int getType(){
        if(this.value instanceof Sequence)
            return ISSUER_SN_TYPE;
        return SUBJECT_KEYID_TYPE;
    }

    /**
     * Returns true only when the identifier names this certificate. Issuer/serial is checked by
     * IssuerAndSerialNumber.match; otherwise the stored key id is compared byte for byte with the
     * certificate's extension value. A null certificate, a missing extension or a PkiException all
     * give false.
     */
    public boolean match(X509Certificate cert){
        if(cert==null) return false;
        try{
            if(this.getType()==ISSUER_SN_TYPE){
                IssuerAndSerialNumber ias=this.getIssuerAndSerialNumber();
                if(ias==null) return false;
                return ias.match(cert);
            }else{
                Extensions ext=cert.getExtensions();
                if(ext==null) return false;
                Extension ee=ext.get("2.5.29.14");
                if(ee==null) return false;
                return Arrays.equals(((OctetStringExtension)
                        ee.getExtensionObject()).getValue(),this.getSubjectKeyIdentifier());
            }
        }catch (PkiException e) {
            return false;
        }
    }


}
