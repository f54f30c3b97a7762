// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.TimeStamp: RFC 3161 requests to a TSA over HTTP, responses and tokens checked and read through BouncyCastle.
package net.belrerix.stubs.natives;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.TimeStamp;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A handle is a request being made (TSA URL, hash, nonce, policy, extensions) or a token that was
 * fetched, parsed or verified. getResp posts the request (application/timestamp-query), checks the
 * response against it and the token's signature against the TSA certificate: the one set on the
 * object, else one added with addTSACert that signed it, else the one the token carries. The TSA
 * name is used as its URL. Serial numbers read as hex.
 */
@Implements(value = TimeStamp.class, isInAndroidSdk = false)
public class ShadowTimeStamp {
    static final class TS {
        int hashAlgo = Algs.SHA256;
        byte[] hash;
        int nonceFlag = TimeStamp.NONCE_FLAG_RANDOM;
        byte[] nonce;
        String policy;
        boolean certReq = true;
        final ExtensionsGenerator exts = new ExtensionsGenerator();
        String tsa;
        CertObj tsaCert;
        TimeStampRequest req;
        TimeStampToken token;
    }

    private static TS ts(long h) throws PkiException {
        return NativeState.get(h, TS.class);
    }

    @Implementation
    protected static long newTimeStamp() {
        return NativeState.put(new TS());
    }

    @Implementation
    protected static void freeTimeStamp(long h) {
        NativeState.free(h);
    }

    @Implementation
    protected static void addTSACert(long hCert) throws PkiException {
        if (hCert != 0) {
            NativeState.TSA_CERTS.add(NativeState.get(hCert, CertObj.class));
        }
    }

    // ---- the request

    @Implementation
    protected static void setTSA(long h, byte[] name) throws PkiException {
        ts(h).tsa = NativeState.utf8(name);
    }

    @Implementation
    protected static void setTSACert(long h, long hCert) throws PkiException {
        ts(h).tsaCert = hCert == 0 ? null : NativeState.get(hCert, CertObj.class);
    }

    @Implementation
    protected static void setHashAlgo(long h, int hashAlgo) throws PkiException {
        Algs.hashOid(hashAlgo);
        ts(h).hashAlgo = hashAlgo;
    }

    @Implementation
    protected static void setHashValue(long h, byte[] data) throws PkiException {
        ts(h).hash = data.clone();
    }

    @Implementation
    protected static void setNonce(long h, int flag, byte[] nonce) throws PkiException {
        TS t = ts(h);
        t.nonceFlag = flag;
        t.nonce = nonce;
    }

    @Implementation
    protected static void setPolicy(long h, byte[] data) throws PkiException {
        ts(h).policy = NativeState.utf8(data);
    }

    @Implementation
    protected static void setCertReq(long h, int certReq) throws PkiException {
        ts(h).certReq = certReq != 0;
    }

    @Implementation
    protected static void addReqExt(long h, byte[] oid, boolean critical, byte[] value) throws PkiException {
        try {
            ts(h).exts.addExtension(new ASN1ObjectIdentifier(NativeState.utf8(oid)), critical, value);
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad extension: " + e.getMessage());
        }
    }

    private static TimeStampRequest request(TS t) throws PkiException {
        if (t.req != null) {
            return t.req;
        }
        if (t.hash == null) {
            throw NativeState.fail(-1, "no message imprint");
        }
        TimeStampRequestGenerator g = new TimeStampRequestGenerator();
        g.setCertReq(t.certReq);
        if (t.policy != null) {
            g.setReqPolicy(new ASN1ObjectIdentifier(t.policy));
        }
        if (!t.exts.isEmpty()) {
            for (ASN1ObjectIdentifier oid : t.exts.generate().getExtensionOIDs()) {
                org.bouncycastle.asn1.x509.Extension e = t.exts.generate().getExtension(oid);
                try {
                    g.addExtension(oid, e.isCritical(), e.getParsedValue());
                } catch (java.io.IOException x) {
                    throw NativeState.fail(-1, "bad extension: " + x.getMessage());
                }
            }
        }
        BigInteger nonce = t.nonceFlag == TimeStamp.NONCE_FLAG_NONE ? null : t.nonceFlag == TimeStamp.NONCE_FLAG_FIX
                ? new BigInteger(1, t.nonce) : new BigInteger(64, NativeState.RANDOM);
        t.req = nonce == null ? g.generate(new ASN1ObjectIdentifier(Algs.hashOid(t.hashAlgo)), t.hash)
                : g.generate(new ASN1ObjectIdentifier(Algs.hashOid(t.hashAlgo)), t.hash, nonce);
        return t.req;
    }

    @Implementation
    protected static byte[] getReqEncode(long h) throws PkiException {
        try {
            return request(ts(h)).getEncoded();
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    /** Posts the request; the PKIStatus, or -1 (bad response) / -2 (TSA certificate does not verify the token). */
    @Implementation
    protected static int getResp(long h) throws PkiException {
        TS t = ts(h);
        if (t.tsa == null) {
            throw NativeState.fail(-1, "no TSA set");
        }
        TimeStampRequest req = request(t);
        byte[] body;
        try {
            body = ShadowHttpUtil.Http.post(t.tsa, "application/timestamp-query", req.getEncoded());
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
        TimeStampResponse resp;
        try {
            resp = new TimeStampResponse(body);
            resp.validate(req);
        } catch (Exception e) {
            NativeState.lastError = -1;
            return TimeStamp.RESP_STATUS_BADRESP;
        }
        if (resp.getTimeStampToken() == null) {
            return resp.getStatus();
        }
        try {
            verify(resp.getTimeStampToken(), t.tsaCert);
        } catch (PkiException e) {
            return TimeStamp.RESP_STATUS_BADTSACERT;
        }
        t.token = resp.getTimeStampToken();
        return resp.getStatus();
    }

    /** Fetches a granted token over the hash of data from the TSA at url (the response checked against the request). */
    static TimeStampToken fetch(String url, int hashAlgo, byte[] data) throws PkiException {
        TimeStampRequestGenerator g = new TimeStampRequestGenerator();
        g.setCertReq(true);
        TimeStampRequest req = g.generate(new ASN1ObjectIdentifier(Algs.hashOid(hashAlgo)), Algs.hash(hashAlgo, data),
                new BigInteger(64, NativeState.RANDOM));
        try {
            TimeStampResponse resp = new TimeStampResponse(ShadowHttpUtil.Http.post(url, "application/timestamp-query",
                    req.getEncoded()));
            resp.validate(req);
            if (resp.getTimeStampToken() == null) {
                throw NativeState.fail(-1, "time stamp refused: " + resp.getStatusString());
            }
            return resp.getTimeStampToken();
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "time stamp fail: " + e.getMessage());
        }
    }

    // ---- tokens

    static TimeStampToken token(byte[] der) throws PkiException {
        try {
            return new TimeStampToken(ContentInfo.getInstance(ASN1Primitive.fromByteArray(der)));
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad time stamp token: " + e.getMessage());
        }
    }

    /** The certificate that signed the token: the given one, an added TSA certificate, else the token's own. */
    static CertObj signer(TimeStampToken token, CertObj given) throws PkiException {
        List<CertObj> known = new ArrayList<CertObj>();
        if (given != null) {
            known.add(given);
        } else {
            known.addAll(NativeState.TSA_CERTS);
            for (Object o : token.getCertificates().getMatches(null)) {
                known.add(CertObj.of(der(((X509CertificateHolder) o).toASN1Structure())));
            }
        }
        for (CertObj c : known) {
            if (token.getSID().match(c.holder)) {
                return c;
            }
        }
        throw NativeState.fail(-1, "no TSA certificate for the time stamp");
    }

    /** Checks the token's signature (and the TSA certificate's time-stamping usage); returns the TSA certificate. */
    static CertObj verify(TimeStampToken token, CertObj given) throws PkiException {
        CertObj c = signer(token, given);
        try {
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(NativeState.BC).build(c.holder));
            return c;
        } catch (Exception e) {
            throw NativeState.fail(-1, "time stamp verify fail: " + e.getMessage());
        }
    }

    /** Verifies a token and that its message imprint is the hash of data. */
    static TimeStampToken verifyOver(byte[] tokenDer, byte[] data, CertObj given) throws PkiException {
        TimeStampToken tok = token(tokenDer);
        verify(tok, given);
        int h = Algs.hashCodeOfOid(tok.getTimeStampInfo().getMessageImprintAlgOID().getId());
        if (h < 0 || !Arrays.equals(Algs.hash(h, data), tok.getTimeStampInfo().getMessageImprintDigest())) {
            throw NativeState.fail(-1, "time stamp is over other data");
        }
        return tok;
    }

    static long handle(TimeStampToken tok) {
        TS t = new TS();
        t.token = tok;
        return NativeState.put(t);
    }

    @Implementation
    protected static long VerifyTimeStamp(byte[] data, int offset, int length, long hCert) throws PkiException {
        TimeStampToken tok = token(NativeState.slice(data, offset, length));
        verify(tok, hCert == 0 ? null : NativeState.get(hCert, CertObj.class));
        return handle(tok);
    }

    @Implementation
    protected static long verifyTimeStampHandle(byte[] data, int offset, int length, byte[] token, int offset2, int length2)
            throws PkiException {
        return handle(verifyOver(NativeState.slice(token, offset2, length2), NativeState.slice(data, offset, length), null));
    }

    /** A token over the signature value of the SignedData's first signer. */
    @Implementation
    protected static long verifyTimeStamp(long hSignedData, byte[] token, int offset, int length) throws PkiException {
        return handle(verifyOver(NativeState.slice(token, offset, length), ShadowSignedData.signatureValue(hSignedData, 0),
                null));
    }

    /** A token, or a whole TimeStampResp, read without verification. */
    @Implementation
    protected static long getTimeStampHandle(byte[] data, int offset, int length) throws PkiException {
        byte[] d = NativeState.slice(data, offset, length);
        byte[] tok = fromResponse(d);
        return handle(token(tok != null ? tok : d));
    }

    private static byte[] fromResponse(byte[] data) {
        try {
            TimeStampToken t = new TimeStampResponse(data).getTimeStampToken();
            return t == null ? null : t.getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static byte[] getTimeStampTokenFromResponse(byte[] data) throws PkiException {
        byte[] t = fromResponse(data);
        if (t == null) {
            throw NativeState.fail(-1, "no time stamp token in the response");
        }
        return t;
    }

    // ---- reading

    private static TimeStampToken tok(long h) throws PkiException {
        TimeStampToken t = ts(h).token;
        if (t == null) {
            throw NativeState.fail(-1, "no time stamp token");
        }
        return t;
    }

    @Implementation
    protected static int getHashAlgo(long h) throws PkiException {
        TS t = ts(h);
        return t.token == null ? t.hashAlgo : Algs.hashCodeOfOid(t.token.getTimeStampInfo().getMessageImprintAlgOID().getId());
    }

    @Implementation
    protected static byte[] getHashValue(long h) throws PkiException {
        TS t = ts(h);
        return t.token == null ? t.hash : t.token.getTimeStampInfo().getMessageImprintDigest();
    }

    @Implementation
    protected static byte[] getTime(long h) throws PkiException {
        return NativeState.utf8(CertObj.generalizedTime(tok(h).getTimeStampInfo().getGenTime()));
    }

    @Implementation
    protected static byte[] getSN(long h) throws PkiException {
        return NativeState.utf8(CertObj.serialHex(tok(h).getTimeStampInfo().getSerialNumber()));
    }

    @Implementation
    protected static byte[] getPolicy(long h) throws PkiException {
        return NativeState.utf8(tok(h).getTimeStampInfo().getPolicy().getId());
    }

    @Implementation
    protected static byte[] getNonce(long h) throws PkiException {
        TS t = ts(h);
        BigInteger n = t.token != null ? t.token.getTimeStampInfo().getNonce() : t.req != null ? t.req.getNonce() : null;
        return n == null ? null : n.toByteArray();
    }

    @Implementation
    protected static boolean getCertReq(long h) throws PkiException {
        return ts(h).certReq;
    }

    @Implementation
    protected static byte[] getToken(long h) throws PkiException {
        try {
            return tok(h).getEncoded();
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    @Implementation
    protected static byte[] getTSTInfo(long h) throws PkiException {
        return der(tok(h).getTimeStampInfo().toASN1Structure());
    }

    @Implementation
    protected static long getCert(long h) throws PkiException {
        TS t = ts(h);
        try {
            return NativeState.put(signer(tok(h), t.tsaCert));
        } catch (PkiException e) {
            return 0;
        }
    }

    @Implementation
    protected static long getSignedData(long h) throws PkiException {
        return ShadowSignedData.decoded(tok(h).toCMSSignedData());
    }

    private static Accuracy accuracy(long h) throws PkiException {
        return tok(h).getTimeStampInfo().toASN1Structure().getAccuracy();
    }

    @Implementation
    protected static int getAccuracySeconds(long h) throws PkiException {
        Accuracy a = accuracy(h);
        return a == null || a.getSeconds() == null ? 0 : a.getSeconds().intValueExact();
    }

    @Implementation
    protected static int getAccuracyMillis(long h) throws PkiException {
        Accuracy a = accuracy(h);
        return a == null || a.getMillis() == null ? 0 : a.getMillis().intValueExact();
    }

    @Implementation
    protected static int getAccuracyMicros(long h) throws PkiException {
        Accuracy a = accuracy(h);
        return a == null || a.getMicros() == null ? 0 : a.getMicros().intValueExact();
    }

    static byte[] der(org.bouncycastle.asn1.ASN1Encodable o) throws PkiException {
        try {
            return o.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }
}
