/*
 * Assembles an OCSP request as ASN.1 objects. The setters record an optional version, requestor
 * name and extensions, plus a required request list. build() wraps only the to-be-signed part.
 * sign() encodes that part, signs the bytes and appends a signature block holding the algorithm,
 * the signature and any added certificates. Both paths throw until a request list is set, and
 * builder state persists between calls, so added certificates and a requestor set by the
 * three-argument sign carry into later builds.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class OCSPRequestBuilder {
    /**
     * Each type is looked up by name once, at class load, and shared by every builder.
     */
    private static final SequenceType type=(SequenceType)ASN1TypeManager.getInstance().get("OCSPRequest");
    private static final SequenceType tbsType=(SequenceType)ASN1TypeManager.getInstance().get("OCSPTBSRequest");
    private static final SequenceType signatureType=(SequenceType)ASN1TypeManager.getInstance().get("OCSPSignature");

    /**
     * Zero is the default and is never encoded; only a nonzero version produces the [0] element in
     * buildTbs.
     */
    private int version=0;
    private GeneralName requestor;
    private RequestList reqList;
    private Extensions exts;

    /**
     * Certificates are kept in insertion order and are only used by sign, never by build.
     */
    private ArrayList<X509Certificate> certs=new ArrayList<X509Certificate>();

    public OCSPRequestBuilder() {
    }

    /**
     * Builds the signature sequence: the algorithm identifier, then the signature bytes as a bit
     * string, then the certificate list only when at least one certificate was added.
     */
    private Sequence buildSiganture(AlgorithmIdentifier sigAlgId,byte[] signature) throws ASN1Exception {
        Sequence signatureSeq=new Sequence(signatureType);
        signatureSeq.add(sigAlgId.getASN1Object() );
        signatureSeq.add(new BitString(0,signature) );

        int size=this.certs.size();
        if ( size>0) {
            // The Certificate type is fetched only when there are certificates to wrap.
            SequenceType certType=(SequenceType)ASN1TypeManager.getInstance().get("Certificate");
            SequenceOf sequenceOf=new SequenceOf(new SequenceOfType(certType));
            for (int i=0;i< size;i++) {
                sequenceOf.add(certs.get(i).getCertObject());
            }
            // [0] EXPLICIT certs
            TaggedValue taggedValue=new TaggedValue(ASN1Object.Context,0,false,sequenceOf);
            signatureSeq.add(taggedValue);
        }
        return signatureSeq;
    }

    /**
     * Elements are added in the order the TBS type defines them: optional [0] version, optional
     * [1] requestor, the request list, then optional [2] extensions. Absent optional fields are
     * skipped rather than added as empty.
     */
    private Sequence buildTbs() throws  ASN1Exception {
        Sequence seq=new Sequence(tbsType);
        if (this.version!=0) {
            TaggedValue taggedValue=new TaggedValue(ASN1Object.Context,0,false,new net.belrerix.pki.encoding.asn1.Integer(version));
            seq.add(taggedValue);
        }
        if (this.requestor!=null) {
            TaggedValue taggedValue=new TaggedValue(ASN1Object.Context,1,false,requestor.getASN1Object() );
            seq.add(taggedValue);
        }
        // reqList must be non-null here; build and sign check this before calling.
        seq.add(this.reqList.getASN1Object());
        if (this.exts!=null) {
            TaggedValue taggedValue=new TaggedValue(ASN1Object.Context,2,false,exts.getASN1Object() );
            seq.add(taggedValue);
        }
        return seq;
    }

/**
     Add a certificate to the request to be added to the Signature.
     @param cert A certificate use in signing this request.
     */
    public void addCert(X509Certificate cert) {
        this.certs.add(cert);
    }

    /**
     * Produces an unsigned request whose outer sequence holds only the TBS part, with no signature
     * element.
     */
    public OCSPRequest build() throws PkiException {
        if (this.reqList ==null) {
            throw new PkiException("requestList is null");
        }
        Sequence tbs=this.buildTbs();
        Sequence seq=new Sequence(type);
        seq.add(tbs);
        return new OCSPRequest(seq);
    }

/**
     Set the extensions for the request.
     @param exts a collection of extensions to be associated with this request.
     */
    public void setExtensions(Extensions exts) {
        this.exts=exts;
    }

    /**
     * A null list is rejected, although the field itself starts out null until this is called.
     */
    public void setRequestList(RequestList list) throws PkiException {
        if (list==null)
            throw new PkiException("requestList is null");
        this.reqList =list;
    }

/**
     Set the requestor name.
     @param name the name to be used as the requestor's name.
     */
    public void setRequestorName(GeneralName name) {
        this.requestor=name;
    }

    /**
     * The TBS sequence is built and encoded once, and that same object is embedded in the result,
     * so the signature covers exactly the embedded bytes. The whole encoded buffer, from offset 0
     * to its length, is passed to the signer.
     */
    public OCSPRequest sign(Signable signObj,AlgorithmIdentifier sigAlgId) throws PkiException {
        if (this.reqList ==null) {
            throw new PkiException("requestList is null");
        }
        Sequence tbs=this.buildTbs();
        byte[] signData=tbs.encode();
        byte[] signature=signObj.sign(sigAlgId,signData,0,signData.length);
        Sequence signatureSeq=this.buildSiganture(sigAlgId,signature);

        Sequence request=new Sequence(type);
        request.add(tbs);
        // The signature block is placed under context tag 0 after the TBS part.
        TaggedValue taggedValue=new TaggedValue(ASN1Object.Context,0,false,signatureSeq);
        request.add(taggedValue);
        return new OCSPRequest(request);
    }

/**
     Sets the requestor name to the subject of the given certificate and signs the request.
     @param cert the certificate whose subject becomes the requestor name.
     */

    public OCSPRequest sign(Signable signObj,AlgorithmIdentifier sigAlgId,X509Certificate cert) throws PkiException {
        // The certificate's subject becomes a directory-name requestor, replacing any earlier
        // requestor and staying set for later builds.
        GeneralName name=GeneralName.NewDirectoryName(cert.getSubject());
        this.setRequestorName(name);
        return this.sign(signObj,sigAlgId);
    }

}
