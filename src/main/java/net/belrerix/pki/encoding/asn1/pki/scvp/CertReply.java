/*
 * Models one certificate reply of an SCVP validation response as an ASN.1 SEQUENCE, with its
 * schema looked up by name in the shared type registry. Instances come from three routes: DER
 * bytes through decode, a parsed Sequence checked against the schema, or field values that are
 * validated and assembled in schema order. Every route ends in the same ASN1Data wrapper, and each
 * getter reads one named element from it and rebuilds a typed wrapper or a plain Java value.
 * Optional elements sit behind explicit context tags, so their getters step through ".value" and
 * return null when the element is absent.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.PkiException;

/**
<pre>
CertReply ::=
   SEQUENCE {
      cert            CertReference,
      replyStatus     ENUMERATED
      {
         success                              (0),
         malformedPKC                         (1),
         malformedAC                          (2),
         unavailableValidationTime            (3),
         referenceCertHashFail                (4),
         certPathConstructFail                (5),
         certPathNotValid                     (6),
         certPathNotValidNow                  (7),
         wantBackUnsatisfied                  (8)
      },
      replyValTime       GeneralizedTime,
      replyChecks        ReplyChecks,
      replyWantBacks     ReplyWantBacks,
      validationErrors   [0] EXPLICIT SEQUENCE OF OBJECT IDENTIFIER OPTIONAL,
      nextUpdate         [1] EXPLICIT GeneralizedTime OPTIONAL,
      certReplyExtensions [2] EXPLICIT Extensions OPTIONAL
}
</pre>
**/
public final class CertReply
{
    /**
     * Dotted OID strings in two groups; any of them can be put in the validationErrors list, where
     * each is encoded as an OBJECT IDENTIFIER and read back by getValidationErrors as the same
     * dotted string.
     */
    public static final String NVAE_NAME_MISMATCH = "1.3.6.1.5.5.7.19.2.1";
    public static final String NVAE_NO_NAME = "1.3.6.1.5.5.7.19.2.2";
    public static final String NVAE_UNKNOWN_ALG = "1.3.6.1.5.5.7.19.2.3";
    public static final String NVAE_BAD_NAME = "1.3.6.1.5.5.7.19.2.4";
    public static final String NVAE_BAD_NAME_TYPE = "1.3.6.1.5.5.7.19.2.5";
    public static final String NVAE_MIXED_NAMES = "1.3.6.1.5.5.7.19.2.6";

    public static final String BVAE_EXPIRED = "1.3.6.1.5.5.7.19.3.1";
    public static final String BVAE_NOT_YET_VALID = "1.3.6.1.5.5.7.19.3.2";
    public static final String BVAE_WRONG_TRUST_ANCHOR = "1.3.6.1.5.5.7.19.3.3";
    public static final String BVAE_NO_VALID_CERT_PATH = "1.3.6.1.5.5.7.19.3.4";
    public static final String BVAE_REVOKED = "1.3.6.1.5.5.7.19.3.5";

    public static final String BVAE_INVALID_KEY_PURPOSE = "1.3.6.1.5.5.7.19.3.9";
    public static final String BVAE_INVALID_KEYUSAGE = "1.3.6.1.5.5.7.19.3.10";
    public static final String BVAE_INVALID_CERT_POLICY = "1.3.6.1.5.5.7.19.3.11";

    /**
     * Integer values of the replyStatus ENUMERATED, numbered as in the schema above; the
     * constructors encode whatever int they are given.
     */
    public static final int SUCCESS = 0;
    public static final int MALFORMED_PKC = 1;
    public static final int MALFORMED_AC = 2;
    public static final int UNAVAILABLE_VALIDATION_TIME = 3;
    public static final int REFERENCE_CERT_HASH_FAIL = 4;
    public static final int CERT_PATH_CONSTRUCT_FAIL = 5;
    public static final int CERT_PATH_NOT_VALID = 6;
    public static final int CERT_PATH_NOT_VALID_NOW = 7;
    public static final int WANT_BACK_UNSATISFIED = 8;

    /**
     * Resolved once at class load under the name "SCVPCertReply"; it drives schema matching, DER
     * decoding and the element names the getters pass to data.getValue.
     */
    private final static SequenceType type =
        (SequenceType) ASN1TypeManager.getInstance().get("SCVPCertReply");
    /**
     * Wrapper over the Sequence that resolves element names and dotted paths; each constructor
     * sets it once.
     */
    private ASN1Data data;

    public static CertReply decode(byte[] der) throws ASN1Exception
    {
        return new CertReply(der);
    }

    public static SequenceType getASN1Type()
    {
        return type;
    }

    /**
     * Rejects a Sequence that does not match the schema, so the getters can cast elements without
     * further checks.
     */
    public CertReply(Sequence value) throws PkiException
    {
        if(!type.match(value))
            throw new PkiException("bad CertReply");
        this.data = new ASN1Data("SCVPCertReply", value);
    }

    // 参数replyValTime,nextUpdate也可以是Date类型,它会被编码成GeneralizedTime
    public CertReply
    (
        CertReference cert,
        int replyStatus,
        Date replyValTime,
        ReplyChecks replyChecks,
        ReplyWantBacks replyWantBacks,
        List<String> validationErrors,
        Date nextUpdate,
        Extensions certReplyExtensions
    ) throws PkiException
    {
        // Null times pass on as null GeneralizedTime values; a null replyValTime then fails in the
        // delegated constructor, while a null nextUpdate just leaves that element out.
        this
        (
            cert,
            replyStatus,
            replyValTime==null
            ?null
            :new GeneralizedTime(replyValTime),
            replyChecks,
            replyWantBacks,
            validationErrors,
            nextUpdate!=null
            ?new GeneralizedTime(nextUpdate)
            :null,
            certReplyExtensions
        );
    }

    public CertReply
    (
        CertReference cert,
        int replyStatus,
        GeneralizedTime replyValTime,
        ReplyChecks replyChecks,
        ReplyWantBacks replyWantBacks,
        List<String> validationErrors,
        GeneralizedTime nextUpdate,
        Extensions certReplyExtensions
    ) throws PkiException
    {
        // All checks run before any encoding, so a bad argument throws before a partial Sequence
        // is built. A null validationErrors omits the element, but an empty list is rejected
        // rather than encoded.
        if(cert == null)
            throw new PkiException("cert is NULL");
        if(replyValTime == null)
            throw new PkiException("replyValTime is NULL");
        if(replyChecks == null)
            throw new PkiException("replyChecks is NULL");
        if(replyWantBacks == null)
            throw new PkiException("replyWantBacks is NULL");
        if(validationErrors!=null && validationErrors.size()==0)
            throw new PkiException("validationErrors is empty");

        // Elements are added in schema order; each optional one is wrapped in an explicit context
        // tag 0, 1 or 2 and added only when present. Example: with nextUpdate as the only optional
        // given, the sequence holds six elements and the last is tagged [1].
        Sequence value = new Sequence(type);
        value.add(cert.getASN1Object());
        value.add(new Enumerated(replyStatus));
        value.add(replyValTime);
        value.add(replyChecks.getASN1Object());
        value.add(replyWantBacks.getASN1Object());
        if(validationErrors != null)
            value.add(new TaggedValue(ASN1Object.Context, 0, true,
                        buildOidList(validationErrors))
                    );
        if(nextUpdate != null)
            value.add(new TaggedValue(ASN1Object.Context, 1, true, nextUpdate));
        if(certReplyExtensions != null)
            value.add(new TaggedValue(ASN1Object.Context, 2, true,
                        certReplyExtensions.getASN1Object())
                    );
        this.data = new ASN1Data("SCVPCertReply", value);
    }

    private CertReply(byte[] der) throws ASN1Exception
    {
        // Decodes against the schema, so a mismatching encoding fails here with an ASN1Exception
        // rather than later in a getter.
        Sequence value = (Sequence) ASN1Object.decode(der, type);
        this.data = new ASN1Data("SCVPCertReply", value);
    }

    /**
     * Builds the SEQUENCE OF OBJECT IDENTIFIER for tag [0], converting the dotted strings in list
     * order.
     */
    private SequenceOf buildOidList(List<String> oidList) throws ASN1Exception
    {
        SequenceOf value = new SequenceOf(
                new SequenceOfType(ObjectIdentifierType.getInstance(), 1));
        for(String oid : oidList)
            value.add(new ObjectIdentifier(oid));
        return value;
    }

    public ASN1Object getASN1Object()
    {
        return this.data.getValue();
    }

    public CertReference getCert() throws PkiException
    {
        ASN1Object obj = this.data.getValue("cert");
        // The cert element is read as a TaggedValue and handed to CertReference to interpret.
        return new CertReference((TaggedValue) obj);
    }

    public Extensions getCertReplyExtensions() throws PkiException
    {
        // The ".value" suffix steps inside the explicit [2] tag to the Extensions sequence; null
        // means the reply has no extensions.
        ASN1Object obj = this.data.getValue("certReplyExtensions.value");
        return obj==null?null:new Extensions((SequenceOf) obj);
    }

    public Date getNextUpdate() throws ASN1Exception
    {
        // Returns null when the optional [1] element is absent.
        ASN1Object obj = this.data.getValue("nextUpdate.value");
        return obj==null?null:((GeneralizedTime) obj).getTime();
    }

    public ReplyChecks getReplyChecks() throws PkiException
    {
        ASN1Object obj = this.data.getValue("replyChecks");
        return new ReplyChecks((SequenceOf) obj);
    }

    public int getReplyStatus() throws PkiException
    {
        ASN1Object obj = this.data.getValue("replyStatus");
        // Returns the raw enumerated number, which can be compared with the status constants
        // above.
        return ((Enumerated) obj).getIntegerValue();
    }

    public Date getReplyValTime() throws ASN1Exception
    {
        // No null check here, since replyValTime is a mandatory element of the schema.
        return ((GeneralizedTime) this.data.getValue("replyValTime")).getTime();
    }

    public ReplyWantBacks getReplyWantBacks() throws PkiException
    {
        ASN1Object obj = this.data.getValue("replyWantBacks");
        return new ReplyWantBacks((SequenceOf) obj);
    }

    /**
     * Returns null, not an empty list, when the [0] element is absent; otherwise each OBJECT
     * IDENTIFIER becomes its dotted string, in encoded order.
     */
    public ArrayList<String> getValidationErrors()
    {
        ASN1Object obj = this.data.getValue("validationErrors.value");
        if(obj == null)
            return null;

        SequenceOf list = (SequenceOf) obj;
        ArrayList<String> ret = new ArrayList<String>();
        int czSize = list.size();
        for(int i=0; i<czSize; i++)
            ret.add(((ObjectIdentifier)list.get(i)).getString());
        return ret;
    }
}
