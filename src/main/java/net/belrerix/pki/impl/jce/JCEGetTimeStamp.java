/*
 * Obtains an RFC 3161 timestamp token for a block of data by trying a list of timestamp server
 * configurations in random order. For each server, getToken hashes the data, builds and
 * DER-encodes a request with a nonce, posts it over HTTP, and verifies the returned token's
 * signature, message imprint, policy and, optionally, its signing certificate. The first token
 * that passes is kept in the token field. Its parsed TSTInfo and signer certificate back the
 * accessor methods, so getToken(byte[], int, int) must succeed before getPolicy, getTime,
 * getSerialNumber or the accuracy getters are called.
 */
package net.belrerix.pki.impl.jce;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.tsp.Accuracy;
import net.belrerix.pki.encoding.asn1.pki.tsp.MessageImprint;
import net.belrerix.pki.encoding.asn1.pki.tsp.TSTInfo;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampReq;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampReqBuilder;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampResp;
import net.belrerix.pki.global.IGetTimeStamp;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.X509Certificate;

public class JCEGetTimeStamp implements IGetTimeStamp {

    /**
     * Supplies hash objects and is handed to the signed-data verifier.
     */
    private JCEPki pki;
    /**
     * Candidate server settings; getToken works on a shuffled copy of their order and never
     * reorders this list.
     */
    private ArrayList<TimeStampInfo> infos;
    /**
     * Parsed content of the most recently signature-verified token, read by all the accessor
     * methods.
     */
    private TSTInfo tstInfo;
    /**
     * Holds only a token that passed every check in verifyTimestamp.
     */
    private byte[] token;
    /**
     * Signer certificate exposed by getTsaCert.
     */
    private X509Certificate signCert;

    JCEGetTimeStamp(JCEPki pki, ArrayList<TimeStampInfo> infos) {
        this.pki = pki;
        this.infos = infos;
    }

    /**
     * Posts data to an http or https URL and returns the response body. A status other than 200, a
     * Content-Type not exactly equal to respContentType, or a missing or zero Content-Length
     * raises PkiException, and other failures are wrapped in one. The loop body always returns or
     * throws on its first pass.
     */
    private byte[] HttpGetData(String url, String reqContentType, String respContentType, byte[] data) throws PkiException {
        do {
            if (!isHttp(url)) {
                throw new PkiException("unsupport url:" + url);
            }

            HttpURLConnection conn = null;
            try {
                URL realUrl = new URL(url);

                conn = (HttpURLConnection) realUrl.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", reqContentType);
                conn.setDoOutput(true);
                conn.connect();
                OutputStream out = conn.getOutputStream();
                BufferedOutputStream bout = new BufferedOutputStream(out);
                bout.write(data);
                bout.flush();
                out.close();

                int status = conn.getResponseCode();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    throw new PkiException("bad resp status " + status);
                }

                String contentType = conn.getHeaderField("Content-Type");
                if (null == contentType) {
                    conn.disconnect();
                    throw new PkiException("no content type");
                }

                // The comparison is exact, so a header that carries extra parameters such as a
                // charset does not match.
                if (!contentType.equals(respContentType)) {
                    conn.disconnect();
                    throw new PkiException("respContentType mismatch");
                }

                String lenString = conn.getHeaderField("Content-Length");
                if (null == lenString) {
                    conn.disconnect();
                    throw new PkiException("no content length");
                }

                // A non-numeric header makes parseInt throw, which is wrapped as "get data fail"
                // below.
                int len = Integer.parseInt(lenString);
                if (0 == len) {
                    conn.disconnect();
                    throw new PkiException("content length is zero?");
                }

                // Reads at most the declared length, byte by byte; if the stream ends early the
                // loop stops and the array keeps its declared size.
                byte[] result = new byte[len];
                int i;
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                for (i = 0; i < len; ++i) {
                    int c = in.read();
                    if (-1 == c) {
                        break;
                    }
                    result[i] = (byte) c;
                }

                in.close();
                conn.disconnect();
                return result;

            } catch (PkiException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new PkiException("get data fail", ex);
            } finally {
                // Disconnects again on every path, including those that already disconnected
                // before throwing.
                if (null != conn) {
                    conn.disconnect();
                }
            }

        } while (true);
    }

    /**
     * Builds a request whose message imprint pairs the digest algorithm with the hash the caller
     * already computed; the TSA is asked to include its certificate when info.includeTsaCert is
     * set.
     */
    private TimeStampReq createTimeStampReq(AlgorithmIdentifier hashAlgo, byte[] hash, TimeStampInfo info) throws PkiException {

        TimeStampReqBuilder builder = new TimeStampReqBuilder();
        net.belrerix.pki.encoding.asn1.pki.tsp.MessageImprint imp = new net.belrerix.pki.encoding.asn1.pki.tsp.MessageImprint(hashAlgo, hash);
        builder.setCertReq(info.includeTsaCert);
        builder.setMessageImprint(imp);
        if (null != info.reqPolicy) {
            builder.setReqPolicy(info.reqPolicy);
        }
        // setNonce receives the shared secure random generator rather than a fixed value.
        builder.setNonce(JCESecureRandomGenerator.getInstance());
        return builder.build();
    }

    /**
     * Turns a signed byte into its unsigned value 0..255; for example -1 becomes 255 and 127 stays
     * 127.
     */
    private int getByteValue(byte b) {
        return b < 0 ? b + 0x100 : b;
    }

    // Maps a hash algorithm code to the digest AlgorithmIdentifier; unknown codes give null.
    static AlgorithmIdentifier getHashAlgoFromCrypto(int hashAlgo) {
        String hashOid;

        // Each code selects a digest OID that JCEHash also maps to a JCA name; for example 0x4000
        // gives 2.16.840.1.101.3.4.2.1, which JCEHash names SHA-256.
        if (hashAlgo == 0x2000) {
            hashOid = "1.3.14.3.2.26";
        } else if (hashAlgo == 0x3000) {
            hashOid = "2.16.840.1.101.3.4.2.4";
        } else if (hashAlgo == 0x4000) {
            hashOid = "2.16.840.1.101.3.4.2.1";
        } else if (hashAlgo == 0x5000) {
            hashOid = "2.16.840.1.101.3.4.2.2";
        } else if (hashAlgo == 0x6000) {
            hashOid = "2.16.840.1.101.3.4.2.3";
        } else if (hashAlgo == 0x8000) {
            hashOid = "2.16.840.1.101.3.4.2.5";
        } else if (hashAlgo == 0x9000) {
            hashOid = "2.16.840.1.101.3.4.2.6";
        } else if (hashAlgo == 0xa000) {
            hashOid = "2.16.840.1.101.3.4.2.7";
        } else if (hashAlgo == 0xc000) {
            hashOid = "2.16.840.1.101.3.4.2.9";
        } else if (hashAlgo == 0xd000) {
            hashOid = "2.16.840.1.101.3.4.2.10";
        } else {
            return null;
        }
        return AlgorithmIdentifier.CreateAlgorithmIdentifier(hashOid);
    }

    /**
     * Returns the configurations in random order using a Fisher–Yates style shuffle of an index
     * array; lists of zero or one entry are returned without drawing any random numbers.
     */
    private TimeStampInfo[] getRandomArray(ArrayList<TimeStampInfo> infos) {
        int count = infos.size();
        TimeStampInfo[] randomInfos = new TimeStampInfo[count];

        if (0 == count) {
            return randomInfos;
        }

        if (1 == count) {
            randomInfos[0] = infos.get(0);
            return randomInfos;
        }

        int i;
        int[] array = new int[count];

        for (i = 0; i < count; i++) {
            array[i] = i;
        }

        // At step i an index is drawn from i..count-1 and swapped into position i; for count 3, a
        // draw of 1 at i=0 swaps positions 0 and 1.
        for (i = 0; i < count; i++) {
            int index = getRandomValue(count - i) + i;
            int tmp = array[i];
            array[i] = array[index];
            array[index] = tmp;
        }

        for (i = 0; i < count; ++i) {
            randomInfos[i] = infos.get(array[i]);
        }

        return randomInfos;
    }

    /**
     * Returns a value in 0..max-1 built from four random bytes read as a little-endian unsigned
     * 32-bit number; if the generator throws, it returns max-1 so the shuffle still completes.
     */
    private int getRandomValue(int max) {
        if (max <= 1) {
            return 0;
        }

        byte[] showbuff;
        try {
            showbuff = ((SecureRandomGenerator) JCESecureRandomGenerator.getInstance()).generate(4);
        } catch (PkiException ex) {
            return max - 1;
        }
        long value = 0;
        value |= getByteValue(showbuff[0]);
        value |= (getByteValue(showbuff[1]) << 8);
        value |= (getByteValue(showbuff[2]) << 16);
        // The cast to long stops a top byte of 0x80 or more from making the value negative, so the
        // modulo result is never negative; for example a value of 10 with max 3 gives 1.
        value |= ((long) getByteValue(showbuff[3]) << 24);

        return (int) (value % max);
    }

    /**
     * Runs one full attempt against one server and reports the outcome as a boolean. Every
     * exception, including network and parsing errors, becomes false, so the caller can move on to
     * the next server.
     */
    private boolean getToken(TimeStampInfo info, byte[] data, int dataOffset, int dataLen) {

        try {
            // An unrecognized hash code ends the attempt without contacting the server.
            AlgorithmIdentifier hashAlgo = getHashAlgoFromCrypto(info.hashAlgo);

            if (null == hashAlgo) {
                return false;
            }

            IHash hashObj = pki.getHashObject(hashAlgo.getOid());
            hashObj.update(data, dataOffset, dataLen);
            byte[] hash = hashObj.doFinal();

            TimeStampReq req = createTimeStampReq(hashAlgo, hash, info);
            byte[] reqData = req.derEncode();

            byte[] tsData = HttpGetData(info.url, "application/timestamp-query", "application/timestamp-reply", reqData);
            TimeStampResp resp = new TimeStampResp(tsData);

            // Statuses 0 and 1 are the RFC 3161 granted and grantedWithMods values; any other
            // status counts as a rejection.
            int status = resp.getStatus().getStatus();
            if ((0 != status) && (1 != status)) {
                return false;
            }

            byte[] token = resp.getTimeStampToken();
            if (null == token) {
                return false;
            }

            return verifyTimestamp(info, req, token);
        } catch (Exception ex) {
            return false;
        }

    }

    private boolean isHttp(String url) {
        if (url.substring(0, 7).equalsIgnoreCase("http://")) {
            return true;
        }
        if (url.substring(0, 8).equalsIgnoreCase("https://")) {
            return true;
        }
        return false;
    }

    /**
     * Two imprints match only when both the algorithm OID and the hash bytes are equal; a
     * PkiException while reading either side counts as a mismatch.
     */
    private boolean matchMessageImprint(MessageImprint req, MessageImprint resp) {
        try {

            if (!req.getHashAlgorithm().getOid().equals(resp.getHashAlgorithm().getOid())) {
                return false;
            }
            if (!Arrays.equals(req.getHashedMessage(), resp.getHashedMessage())) {
                return false;
            }
            return true;
        } catch (PkiException ex) {

        }
        return false;
    }

    /**
     * Verifies the token as signed data, then checks its content against the request and the
     * configured constraints, returning false at the first check that fails.
     */
    private boolean verifyTimestamp(TimeStampInfo info, TimeStampReq req, byte[] token) throws PkiException {
        SignedDataVerifyInfo verifyInfo = new SignedDataVerifyInfo(info.acceptableTimeStampSignAlgo, true, true, info.acceptableSigningCertHashAlgo, 1);
        JCESignedDataVerify verify = new JCESignedDataVerify(pki, verifyInfo);

        byte[] content = verify.verify(token, 0, token.length);
        // A token with any signer count other than exactly one is rejected.
        if (verify.getSignerCount() != 1) {
            return false;
        }

        // Assigned before the remaining checks, so the accessors can report on a token that is
        // rejected further down; malformed content throws, which getToken turns into false.
        tstInfo = new TSTInfo(content);

        MessageImprint imp = tstInfo.getMessageImprint();
        if (!matchMessageImprint(req.getMessageImprint(), imp)) {
            return false;
        }

        String policy = tstInfo.getPolicy();

        // When the request named a policy, the token must carry exactly that policy.
        if (null != req.getReqPolicy()) {
            if (!policy.equals(req.getReqPolicy())) {
                return false;
            }
        }

        if (null != info.acceptablePolicy) {
            // the token's policy has to be one of the acceptable ones
            boolean policyAccepted = false;
            for (int i = 0; i < info.acceptablePolicy.length; ++i) {
                if (policy.equals(info.acceptablePolicy[i])) {
                    policyAccepted = true;
                    break;
                }
            }
            // A null or empty acceptablePolicy array imposes no restriction; otherwise the token's
            // policy must appear in it.
            if (info.acceptablePolicy.length > 0 && !policyAccepted) {
                return false;
            }
        }

        // Taken before the certificate comparison, so getTsaCert can return the signer of a token
        // that was then rejected.
        signCert = verify.getSignCert();

        // A configured TSA certificate is Base64-decoded and must equal the signer's DER encoding
        // byte for byte; any decoding or encoding error rejects the token.
        if (null != info.tsaCert) {

            try {
                if (!Arrays.equals(Base64.decode(true, info.tsaCert), signCert.derEncode())) {
                    return false;
                }

            } catch (Exception ex) {
                return false;
            }
        }

        // This is the value the public getToken returns.
        this.token = token;
        return true;

    }

    /**
     * Reports the microseconds part of the token's accuracy, or -1 when the token has no accuracy
     * field; throws if no token has been parsed yet.
     */
    @Override
    public int getAccuracyMicros() throws PkiException {
        if (null == tstInfo) {
            throw new PkiException("not call getToken");
        }

        Accuracy acccuracy = tstInfo.getAccuracy();
        if (acccuracy == null) {
            return -1;
        }

        return acccuracy.getMicros();
    }

    /**
     * Same contract as getAccuracyMicros, for the milliseconds part.
     */
    @Override
    public int getAccuracyMillis() throws PkiException {
        if (null == tstInfo) {
            throw new PkiException("not call getToken");
        }

        Accuracy acccuracy = tstInfo.getAccuracy();
        if (acccuracy == null) {
            return -1;
        }

        return acccuracy.getMillis();
    }

    /**
     * Same contract as getAccuracyMicros, for the seconds part.
     */
    @Override
    public int getAccuracySeconds() throws PkiException {
        if (null == tstInfo) {
            throw new PkiException("not call getToken");
        }

        Accuracy acccuracy = tstInfo.getAccuracy();
        if (acccuracy == null) {
            return -1;
        }

        return acccuracy.getSeconds();

    }

    @Override
    public String getPolicy() throws PkiException {
        if (null == tstInfo) {
            throw new PkiException("not call getToken");
        }

        return tstInfo.getPolicy();
    }

    /**
     * Hex-encodes the serial number bytes taken from the parsed TSTInfo.
     */
    @Override
    public String getSerialNumber() throws PkiException {
        if (null == tstInfo) {
            throw new PkiException("not call getToken");
        }

        return Hex.encode(true, tstInfo.getSerialNumber());
    }

    @Override
    public Date getTime() throws PkiException {
        if (null == tstInfo) {
            throw new PkiException("not call getToken");
        }

        return tstInfo.getTime();
    }

    /**
     * Tries each configured server once, in shuffled order, and returns the first token that
     * verifies; with an empty list, or when every attempt fails, it throws PkiException.
     */
    @Override
    public byte[] getToken(byte[] src, int offset, int len) throws PkiException {

        TimeStampInfo[] randomArray = getRandomArray(infos);

        for (int i = 0; i < randomArray.length; ++i) {
            if (getToken(randomArray[i], src, offset, len)) {
                return token;
            }
        }
        throw new PkiException("get tiemstamp fail");
    }

    /**
     * Returns null until a token has passed signature verification.
     */
    @Override
    public X509Certificate getTsaCert() {
        return signCert;
    }

}
