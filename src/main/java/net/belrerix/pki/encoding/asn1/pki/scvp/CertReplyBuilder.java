/*
 * Collects the fields of a certificate reply through chained setter and adder calls and turns them
 * into a CertReply on build. Scalar fields are held until build, reply checks and want-backs
 * accumulate in lists, and validation errors and extensions are created on their first add. build
 * first checks that cert, replyStatus and replyValTime are set and that no extension OID repeats,
 * then converts the lists into their ASN.1 wrappers and calls the Date-taking CertReply
 * constructor. Nothing is reset after build, so later calls keep adding to the same state.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pmi.AttributeCertificate;
import net.belrerix.pki.PkiException;

public final class CertReplyBuilder
{
    private CertReference cert;
    /**
     * -1 marks an unset status; setReplyStatus refuses negatives, so a negative value here means
     * it was never set.
     */
    private int replyStatus=-1;
    private Date replyValTime;
    /**
     * Start empty rather than null, so build always passes non-null ReplyChecks and
     * ReplyWantBacks, which may hold no entries.
     */
    private ArrayList<ReplyCheck> replyChecks=new ArrayList<ReplyCheck>();
    private ArrayList<ReplyWantBack> replyWantBacks=new ArrayList<ReplyWantBack>();
    /**
     * Stays null until the first addValidationError, so the element is omitted instead of becoming
     * the empty list CertReply rejects.
     */
    private ArrayList<String> validationErrors;
    private Date nextUpdate;
    private Extensions certReplyExtensions;

    /**
     * Instances come only from getInstance.
     */
    private CertReplyBuilder()
    {
    }

    private void checkCompleteness() throws PkiException
    {
        // Only these three fields are required; checks, want-backs, errors, nextUpdate and
        // extensions may all be left unset.
        if(cert == null)
            throw new PkiException("no cert");
        if(replyStatus < 0)
            throw new PkiException("no replyStatus");
        if(replyValTime == null)
            throw new PkiException("no replyValTime");
        if(certReplyExtensions == null)
            return;
        int sz = this.certReplyExtensions.size();
        if(sz == 0)
            return;
        // Every pair of distinct positions is compared by OID, so for extension OIDs A, B, A the
        // check throws at i=0, j=2 with the repeated OID in the message.
        for(int i=0; i<sz; i++)
        {
            String oid = this.certReplyExtensions.get(i).getOid();
            for(int j=0; j<sz; j++)
                if(i!=j && oid.equals(this.certReplyExtensions.get(j).getOid()))
                    throw new PkiException("has duplicate extension" + oid);
        }
    }

    public static CertReplyBuilder getInstance()
    {
        return new CertReplyBuilder();
    }

    private ReplyChecks toReplyChecks()
    {
        ReplyChecks ret = new ReplyChecks();
        for(ReplyCheck replyCheck : replyChecks)
            ret.add(replyCheck);
        return ret;
    }

    private ReplyWantBacks toReplyWantBacks()
    {
        ReplyWantBacks ret = new ReplyWantBacks();
        for(ReplyWantBack replyWantBack : replyWantBacks)
            ret.add(replyWantBack);
        return ret;
    }

    public CertReplyBuilder addCertReplyExtension(Extension ext)
        throws PkiException
    {
        if(ext == null)
            throw new PkiException("ext is null");
        if(this.certReplyExtensions == null)
            this.certReplyExtensions = new Extensions();
        this.certReplyExtensions.add(ext);
        return this;
    }

    public CertReplyBuilder addReplyCheck(String checkOid, int critical)
    {
        return this.addReplyCheck(new ReplyCheck(checkOid, critical));
    }

    public CertReplyBuilder addReplyCheck(ReplyCheck replyCheck)
    {
        replyChecks.add(replyCheck);
        return this;
    }

    public CertReplyBuilder addReplyWantBack(String wantBackOid, byte[] value)
    {
        return this.addReplyWantBack (new ReplyWantBack(wantBackOid, value));
    }

    public CertReplyBuilder addReplyWantBack(ReplyWantBack replyWantBack)
    {
        replyWantBacks.add(replyWantBack);
        return this;
    }

    public CertReplyBuilder addValidationError(String validationErrorOid)
    {
        // check validity of validationError
        new ObjectIdentifier(validationErrorOid);

        // The OID is stored only as a string and encoded when build hands the list to CertReply; a
        // repeated OID is kept as another entry.
        if(this.validationErrors == null)
            this.validationErrors = new ArrayList<String>();
        this.validationErrors.add(validationErrorOid);
        return this;
    }

    /**
     * Alias with different capitalization that delegates to addValidationError.
     */
    public CertReplyBuilder addvalidationError(String validationErrorOid)
    {
        return this.addValidationError(validationErrorOid);
    }

    public CertReply build() throws PkiException
    {
        // Completeness is checked first, so a missing required field throws before ReplyChecks or
        // ReplyWantBacks are built.
        this.checkCompleteness();
        return new CertReply
        (
            this.cert,
            this.replyStatus,
            this.replyValTime,
            this.toReplyChecks(),
            this.toReplyWantBacks(),
            this.validationErrors,
            this.nextUpdate,
            this.certReplyExtensions
        );
    }

    /**
     * Each setCert overload builds a CertReference through the matching factory and funnels into
     * setCert(CertReference), so the null check sits in one place and the last call wins.
     */
    public CertReplyBuilder setCert(AlgorithmIdentifier hashAlgorithm,
            X509Certificate cert, Hashable hashable) throws PkiException
    {
        return this.setCert(CertReference.NewPkc(hashAlgorithm, cert, hashable));
    }

    public CertReplyBuilder setCert(AlgorithmIdentifier hashAlgorithm,
            AttributeCertificate cert, Hashable hashable) throws PkiException
    {
        return this.setCert(CertReference.NewAC(hashAlgorithm, cert, hashable));
    }

    public CertReplyBuilder setCert(X509Certificate cert) throws PkiException
    {
        return this.setCert(CertReference.NewPkc(cert));
    }

    public CertReplyBuilder setCert(ACReference cert) throws PkiException
    {
        return this.setCert(CertReference.NewAC(cert));
    }

    public CertReplyBuilder setCert(CertReference cert) throws PkiException
    {
        if(cert == null)
            throw new PkiException("cert is null");
        this.cert = cert;
        return this;
    }

    public CertReplyBuilder setCert(PKCReference cert) throws PkiException
    {
        return this.setCert(CertReference.NewPkc(cert));
    }

    public CertReplyBuilder setCert(AttributeCertificate cert) throws PkiException
    {
        return this.setCert(CertReference.NewAC(cert));
    }


    /**
     * Null is accepted and clears an earlier time, leaving nextUpdate out of the reply.
     */
    public CertReplyBuilder setNextUpdate(Date nextUpdate)
    {
        this.nextUpdate = nextUpdate;
        return this;
    }

    /**
     * Zero is a valid status, so the check is against negatives rather than zero.
     */
    public CertReplyBuilder setReplyStatus(int replyStatus) throws PkiException
    {
        if(replyStatus < 0)
            throw new PkiException("replyStatus is negative");
        this.replyStatus = replyStatus;
        return this;
    }

    public CertReplyBuilder setReplyValTime(Date replyValTime)
        throws PkiException
    {
        if(replyValTime == null)
            throw new PkiException("replyValTime is null");
        this.replyValTime = replyValTime;
        return this;
    }
}
