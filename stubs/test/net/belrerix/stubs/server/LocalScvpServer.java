// Stand-in for an SCVP server (RFC 5055 over HTTP): validates each queried certificate against the test CA and answers a CVResponse, signed by the CA unless the request turns protectResponse off.
package net.belrerix.stubs.server;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Takes an unsigned request whose queried certificates are given in full. A certificate is valid
 * (replyStatus 0) when the CA issued and signed it and it is in its validity period, otherwise
 * certPathNotValid (6). The best-cert-path want back gets [certificate, CA certificate]; any other
 * want back gives wantBackUnsatisfied (8). The reply carries the request's nonce, the SHA-1 (or the
 * request's hashAlg) hash of the request and its validation policy.
 */
public final class LocalScvpServer extends LocalCaServer {

    private static final String CV_REQUEST = "1.2.840.113549.1.9.16.1.10";
    private static final String CV_RESPONSE = "1.2.840.113549.1.9.16.1.11";
    private static final ASN1ObjectIdentifier BEST_CERT_PATH = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.18.1");
    private static final ASN1ObjectIdentifier SHA1 = new ASN1ObjectIdentifier("1.3.14.3.2.26");

    public LocalScvpServer(X509Certificate caCert, PrivateKey caKey) throws Exception {
        super("application/scvp-cv-response", caCert, caKey);
    }

    @Override
    byte[] answer(byte[] request) throws Exception {
        ContentInfo ci = ContentInfo.getInstance(request);
        if (!ci.getContentType().getId().equals(CV_REQUEST)) {
            throw new IllegalArgumentException("not an unsigned CVRequest");
        }
        ASN1Sequence req = ASN1Sequence.getInstance(ci.getContent());
        int i = req.getObjectAt(0) instanceof ASN1Integer ? 1 : 0;
        ASN1Sequence query = ASN1Sequence.getInstance(req.getObjectAt(i++));
        byte[] nonce = null;
        ASN1ObjectIdentifier hashAlg = SHA1;
        for (; i < req.size(); i++) {
            ASN1TaggedObject t = ASN1TaggedObject.getInstance(req.getObjectAt(i));
            if (t.getTagNo() == 1) {
                nonce = ASN1OctetString.getInstance(t, false).getOctets();
            } else if (t.getTagNo() == 6) {
                hashAlg = ASN1ObjectIdentifier.getInstance(t, false);
            }
        }

        ASN1Sequence refs = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(query.getObjectAt(0)), false);
        ASN1Sequence checks = ASN1Sequence.getInstance(query.getObjectAt(1));
        int j = 2;
        ASN1Sequence wantBacks = query.getObjectAt(j) instanceof ASN1TaggedObject
                ? ASN1Sequence.getInstance((ASN1TaggedObject) query.getObjectAt(j++), false) : new DERSequence();
        ASN1Encodable policy = query.getObjectAt(j++);
        // ResponseFlags: each flag is present only when it differs from its DEFAULT (F, T, T, T).
        boolean[] flags = { false, true, true, true };
        if (j < query.size() && query.getObjectAt(j) instanceof ASN1Sequence) {
            ASN1Sequence f = (ASN1Sequence) query.getObjectAt(j);
            for (int k = 0, n = 0; k < flags.length && n < f.size(); k++) {
                boolean v = ASN1Boolean.getInstance(f.getObjectAt(n)).isTrue();
                if (v != flags[k]) {
                    flags[k] = v;
                    n++;
                }
            }
        }

        Date now = new Date();
        ASN1EncodableVector replies = new ASN1EncodableVector();
        for (ASN1Encodable ref : refs) {
            X509CertificateHolder cert = new X509CertificateHolder(org.bouncycastle.asn1.x509.Certificate.getInstance(
                    ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(ref), false)));
            // Unlike a full SCVP validation, validity here rests only on the issuer name, the CA's
            // signature and the validity period; no revocation or other path checks are made,
            // whatever checks the request names, and every failure gives certPathNotValid (6).
            boolean valid = cert.getIssuer().equals(ca.getSubject()) && cert.isValidOn(now)
                    && cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(ca));
            ASN1EncodableVector replyChecks = new ASN1EncodableVector();
            // Every requested check gets the same answer from that one result: status left at its
            // DEFAULT of 0 when valid, 1 otherwise; what the check asks for is never looked at.
            for (ASN1Encodable check : checks) {
                replyChecks.add(valid ? new DERSequence(check) : new DERSequence(new ASN1Encodable[] { check, new ASN1Integer(1) }));
            }
            ASN1EncodableVector replyWantBacks = new ASN1EncodableVector();
            int status = valid ? 0 : 6;
            for (ASN1Encodable wb : valid ? wantBacks : new DERSequence()) {
                if (!wb.equals(BEST_CERT_PATH)) {
                    status = 8;
                    continue;
                }
                DERSequence bundle = new DERSequence(new ASN1Encodable[] { cert.toASN1Structure(), ca.toASN1Structure() });
                replyWantBacks.add(new DERSequence(new ASN1Encodable[] { wb, new DEROctetString(bundle) }));
            }
            ASN1EncodableVector reply = new ASN1EncodableVector();
            reply.add(ref);
            if (status != 0) {
                reply.add(new ASN1Enumerated(status));
            }
            reply.add(new DERGeneralizedTime(now));
            reply.add(new DERSequence(replyChecks));
            reply.add(new DERSequence(replyWantBacks));
            replies.add(new DERSequence(reply));
        }

        ASN1EncodableVector hashValue = new ASN1EncodableVector();
        if (!hashAlg.equals(SHA1)) {
            hashValue.add(new AlgorithmIdentifier(hashAlg));
        }
        hashValue.add(new DEROctetString(MessageDigest.getInstance(hashAlg.getId(), BC).digest(req.getEncoded(ASN1Encoding.DER))));
        ASN1EncodableVector resp = new ASN1EncodableVector();
        resp.add(new ASN1Integer(1));
        resp.add(new ASN1Integer(1));
        resp.add(new DERGeneralizedTime(now));
        // responseStatus is always the empty sequence, which means okay by its DEFAULT, even when
        // a reply carries wantBackUnsatisfied or certPathNotValid.
        resp.add(new DERSequence());
        resp.add(new DERTaggedObject(false, 0, policy));
        resp.add(new DERTaggedObject(true, 1, new DERTaggedObject(false, 0, new DERSequence(hashValue))));
        resp.add(new DERTaggedObject(false, 4, new DERSequence(replies)));
        if (nonce != null) {
            resp.add(new DERTaggedObject(false, 5, new DEROctetString(nonce)));
        }
        DERSequence cvResponse = new DERSequence(resp);
        if (!flags[2]) {
            return new ContentInfo(new ASN1ObjectIdentifier(CV_RESPONSE), cvResponse).getEncoded(ASN1Encoding.DER);
        }

        AttributeTable signedAttrs = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(ca.getEncoded()))))));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttrs))
                .build(caSigner(), ca));
        gen.addCertificate(ca);
        return gen.generate(new CMSProcessableByteArray(new ASN1ObjectIdentifier(CV_RESPONSE), cvResponse.getEncoded(ASN1Encoding.DER)), true)
                .getEncoded(ASN1Encoding.DER);
    }
}
