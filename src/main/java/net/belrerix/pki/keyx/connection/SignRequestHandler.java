/*
 * Serves a WebSocket protocol for listing certificates and producing signed data in chunks. Each
 * incoming text message is parsed as JSON and dispatched on its function name to one of three
 * handlers. The reply goes back on the same socket. Signing takes three steps per session. A
 * SignedDataSign request configures a CryptoHelper, runs signInit and opens a cache file holding
 * its output. SignedDataData requests then feed numbered hex blocks through signUpdate, and the
 * final block runs signFinal and streams the whole file back in hex blocks. The per-session
 * CertFileHolder map links these steps; removeSession and clearAll empty it and delete its files.
 */
package net.belrerix.pki.keyx.connection;

import android.content.Context;
import android.util.Base64;

import com.koushikdutta.async.http.WebSocket;
import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.api.CertificateService;
import net.belrerix.pki.crypto.android.api.CryptoHelper;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.bean.websocket.EmptyReqModel;
import net.belrerix.pki.keyx.bean.websocket.EmptyRespModel;
import net.belrerix.pki.keyx.bean.websocket.EnumCertsReqModel;
import net.belrerix.pki.keyx.bean.websocket.EnumCertsRespModel;
import net.belrerix.pki.keyx.bean.websocket.SignedDataDataReqModel;
import net.belrerix.pki.keyx.bean.websocket.SignedDataDataRespModel;
import net.belrerix.pki.keyx.bean.websocket.SignedDataSignReqModel;
import net.belrerix.pki.keyx.bean.websocket.inner.BaseRespModel;
import net.belrerix.pki.keyx.bean.websocket.inner.DataBlock;
import net.belrerix.pki.keyx.bean.websocket.inner.EnumCert;
import net.belrerix.pki.keyx.bean.websocket.inner.EnumCertsReq;
import net.belrerix.pki.keyx.bean.websocket.inner.EnumCertsResp;
import net.belrerix.pki.keyx.bean.websocket.inner.SignedDataSignReq;
import net.belrerix.pki.keyx.error.ErrorMessages;

@Deprecated
public class SignRequestHandler {

    /**
     * Compared with the request's function field in handleInner and with the params type in
     * onEnumCerts; matching is exact and case-sensitive.
     */
    private static String enumCertsName = "EnumCerts";
    private static String signedDataSignName = "SignedDataSign";
    private static String signedDataDataName = "SignedDataData";
    private static String signatureName = "Signature";
    private static String encryptName = "Encrypt";
    private static String allName = "All";

    // size of each data block sent back to the client
    private static int blockSize = 1024 * 10;
    /**
     * Used for its cache directory, where each signing session's temporary file is created.
     */
    private Context context;

    /**
     * Sessions registered by addSession and dropped by removeSession or clearAll.
     */
    private List<WebSocket> pendingSessions = new ArrayList<>();
    /**
     * Signing state for each session, from an accepted SignedDataSign until the last
     * SignedDataData block has been sent back. Each holder owns one cache file, which is deleted
     * whenever its entry is removed.
     */
    private HashMap<WebSocket, CertFileHolder> sessionStates = new HashMap<>();


    public SignRequestHandler(Context context) {
        this.context = context;
    }

    public void addSession(WebSocket session) {
        pendingSessions.add(session);
    }

    /**
     * A session closed mid-signing has its cache file deleted here, so an aborted exchange leaves
     * nothing behind in the cache directory.
     */
    public void removeSession(WebSocket session) {
        pendingSessions.remove(session);
        if (sessionStates.containsKey(session)) {
            CertFileHolder holder = sessionStates.get(session);

            if (holder.getFile() != null && holder.getFile().exists()) {
                holder.getFile().delete();
            }

            sessionStates.remove(session);
        }
    }

    /**
     * Holds the map's monitor while it deletes every session's cache file and then empties the
     * map.
     */
    public void clearAll() {
        pendingSessions.clear();
        synchronized (sessionStates) {
            for (WebSocket session : sessionStates.keySet()) {
                CertFileHolder holder = sessionStates.get(session);
                if (holder.getFile() != null && holder.getFile().exists()) {
                    holder.getFile().delete();
                }
            }
            sessionStates.clear();
        }
    }

    public void onMessage(WebSocket session, String message) {
        handleInner(session, message);
    }

    /**
     * Parses the message twice: first as EmptyReqModel only to read the function name, then as the
     * handler's own request type. If the first parse fails, functionName stays empty and the
     * message falls to the last branch. There buildEmptyResponse sees a null request and replies
     * with id -1 and status -9.
     */
    private void handleInner(WebSocket session, String message) {
        String functionName = "";
        EmptyReqModel request;
        request = null;
        try {
            request = JSON.parseObject(message, EmptyReqModel.class);
            functionName = request.getFunction();
        } catch (Exception ignored) {
            ignored.getMessage();
        }

        BaseRespModel respModel = null;
        if (enumCertsName.equals(functionName)) {
            respModel = onEnumCerts(JSON.parseObject(message, EnumCertsReqModel.class));
        } else if (signedDataSignName.equals(functionName)) {
            respModel = onSignedDataSign(session, JSON.parseObject(message, SignedDataSignReqModel.class));
        } else if (signedDataDataName.equals(functionName)) {
            // data responses are sent from inside the handler
            onSignedDataData(session, JSON.parseObject(message, SignedDataDataReqModel.class));
            // Without this return, a second reply built from a null model would follow the
            // handler's own messages.
            return;
        } else {
            respModel = buildEmptyResponse(-9, request);
        }

        session.send(JSON.toJSONString(respModel));
    }

    /**
     * A request without params forces status -9 and id -1, whatever errcode the caller passed;
     * otherwise the request id is echoed with the given code.
     */
    private EmptyRespModel buildEmptyResponse(int errcode, EmptyReqModel request) {
        EmptyRespModel respModel = new EmptyRespModel();
        if (request == null || request.getParams() == null) {
            respModel.setId(-1);
            errcode = -9;
        } else {
            respModel.setId(request.getId());
        }
        respModel.setStatus(errcode);
        respModel.setErrmsg(ErrorMessages.describeErrorCode(errcode));
        return respModel;
    }

    /**
     * Returns the certificates of the requested type, each as Base64 DER plus subject and issuer
     * CN, serial, SM2 flag and thumbprint. Status starts at 1 and is overwritten by -9 for a bad
     * type or by the exception's code. Every fetched certificate is freed in the finally block,
     * including on the early return.
     */
    private EnumCertsRespModel onEnumCerts(EnumCertsReqModel request) {
        EnumCertsRespModel respModel = new EnumCertsRespModel();
        if (request == null || request.getParams() == null) {
            respModel.setStatus(-9);
            respModel.setErrmsg(ErrorMessages.describeErrorCode(-9));
            return respModel;
        }

        respModel.setId(request.getId());
        respModel.setStatus(1);
        respModel.setErrmsg(ErrorMessages.describeErrorCode(1));

        EnumCertsReq model = request.getParams();

        EnumCertsResp resp = new EnumCertsResp();
        List<EnumCert> enumCerts = new ArrayList<>();
        List<Certificate> certs = null;


        try {
            CertificateService certificateService = BelrerixApplication.getInstance()
                    .getCryptoService().getCertificateService();

            // The type must be exactly Encrypt or Signature; any other value, null included,
            // returns -9 with no certificate list.
            if (encryptName.equals(model.getType())) {
                certs = certificateService.getEncryptCertificates();
            } else if (signatureName.equals(model.getType())) {
                certs = certificateService.getSignCertificates();
            } else {
                respModel.setStatus(-9);
                respModel.setErrmsg(ErrorMessages.describeErrorCode(-9));
                return respModel;
            }

            if (certs != null) {
                for (Certificate cert : certs) {
                    EnumCert enumCert = new EnumCert();
                    enumCert.setB64str(Base64.encodeToString(cert.derEncode(), Base64.NO_WRAP));
                    enumCert.setIs_sm2(certificateService.isSm2(cert));
                    enumCert.setType(model.getType());
                    enumCert.setCn(cert.getSubjectCN());
                    enumCert.setIssuer_cn(cert.getIssuerCN());
                    enumCert.setSn(cert.getSerialNumber());
                    enumCert.setFingerprint(Hex.encode(false, cert.computeThumbprint(8192)));

                    // BELRERIX ID extension, empty when it cannot be read
                    try {
                        // If this extension cannot be read, only this one field is blanked; the
                        // certificate is still listed.
                        String oid = "1.3.6.1.4.1.18760.1.14";
                        String netcaid = cert.getStringExtension(oid);
                        enumCert.setBelrerix_id(netcaid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        enumCert.setBelrerix_id("");
                    }

                    enumCerts.add(enumCert);
                }
            }

            resp.setCerts(enumCerts);
            respModel.setParams(resp);
        } catch (PkiException te) {
            // Expects describeException to return a code and message separated by a tab. For
            // example, "12\tmsg" sets status 12 and errmsg "msg".
            String[] arrays = ErrorMessages.describeException(te).split("\t");
            int errcode = Integer.parseInt(arrays[0]);
            String errmsg = arrays[1];
            respModel.setStatus(errcode);
            respModel.setErrmsg(errmsg);
        } catch (Exception be) {
            // Any other failure reports status 0 with the exception's own message.
            respModel.setStatus(0);
            respModel.setErrmsg(be.getMessage());
        } finally {
            // certs stays null if the service call itself threw, so only lists actually obtained
            // are freed.
            if (certs != null) {
                for (Certificate cert : certs) {
                    cert.free();
                }
            }
        }

        return respModel;
    }

    /**
     * Starts a signing session and replies only with a status; the signed bytes come later through
     * onSignedDataData. It configures the CryptoHelper from the request, runs signInit with the
     * PIN and writes that output to a new cache file recorded in sessionStates.
     */
    private EmptyRespModel onSignedDataSign(WebSocket session, SignedDataSignReqModel request) {
        EmptyRespModel respModel = new EmptyRespModel();
        if (request == null || request.getParams() == null) {
            respModel.setId(-1);
            respModel.setStatus(-9);
            respModel.setErrmsg(ErrorMessages.describeErrorCode(-9));
            return respModel;
        }

        respModel.setId(request.getId());
        respModel.setStatus(1);
        respModel.setErrmsg(ErrorMessages.describeErrorCode(1));

        SignedDataSignReq model = request.getParams();
        CryptoHelper cryptoHelper = null;
        File tmpFile = null;
        FileOutputStream fileStream = null;
        Certificate cert = null;

        try {
            cryptoHelper = BelrerixApplication.getInstance().getCryptoService().getCryptoHelper();
            cryptoHelper.setDetached(model.is_detach());
            // The request's certificate is only used to configure the helper, and the finally
            // block frees it whether signing starts or not.
            cert = new Certificate(model.getCert());
            cryptoHelper.setSignCertificate(cert);
            // Only algorithm codes 2, 4, 6 and 25 are accepted, each passed through unchanged with
            // 0 as the first argument. Any other code returns -9 before signInit, so no file or
            // session state is created.
            switch (model.getAlgo()) {
                case 2:
                    cryptoHelper.setSignAlgorithm(0, model.getAlgo());
                    break;
                case 4:
                    cryptoHelper.setSignAlgorithm(0, model.getAlgo());
                    break;
                case 6:
                    cryptoHelper.setSignAlgorithm(0, model.getAlgo());
                    break;
                case 25:
                    cryptoHelper.setSignAlgorithm(0, model.getAlgo());
                    break;
                default:
                    respModel.setStatus(-9);
                    respModel.setErrmsg(ErrorMessages.describeErrorCode(-9));
                    return respModel;
            }

            byte[] signInitOutput = cryptoHelper.signInit(model.getPin());

            // output is collected in a temporary cache file until the last block arrives
            String filename = UUID.randomUUID().toString();
            // Starts the byte count at the signInit output length; onSignedDataData keeps adding
            // to it so that it ends equal to the file size.
            int counter = signInitOutput.length;
            tmpFile = new File(this.context.getCacheDir(), filename);
            // Deleting first makes createNewFile start from an empty file even if that name
            // already exists.
            tmpFile.delete();
            tmpFile.createNewFile();
            fileStream = new FileOutputStream(tmpFile);
            fileStream.write(signInitOutput);

            CertFileHolder holder = new CertFileHolder();
            holder.setFile(tmpFile);
            holder.setIndex(counter);
            holder.setCryptoHelper(cryptoHelper);

            // A new SignedDataSign on the same session replaces any unfinished exchange and
            // deletes its file, so a client can restart signing without reconnecting.
            CertFileHolder previous = sessionStates.put(session, holder);
            if (previous != null && previous.getFile() != null) {
                previous.getFile().delete();
            }
        } catch (PkiException te) {
            String[] arrays = ErrorMessages.describeException(te).split("\t");
            int errcode = Integer.parseInt(arrays[0]);
            String errmsg = arrays[1];
            respModel.setStatus(errcode);
            respModel.setErrmsg(errmsg);
            // The file is removed on failure. Every call that can throw here runs before the put,
            // so the file was never registered in sessionStates.
            if (tmpFile != null) {
                tmpFile.delete();
            }
        } catch (Exception be) {
            respModel.setStatus(0);
            respModel.setErrmsg(be.getMessage());
            if (tmpFile != null) {
                tmpFile.delete();
            }
        } finally {
            // The output stream is closed on every path; later blocks reopen the file in append
            // mode.
            if (cert != null) {
                cert.free();
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }

        return respModel;
    }

    /**
     * Handles one hex-encoded input block of a signing session. Each block's signUpdate output is
     * appended to the session file, and non-final blocks get no reply. The block with index count
     * - 1 also runs signFinal. The whole file is then sent back as hex DataBlocks of up to
     * blockSize bytes, and the session's file and state are removed.
     */
    private void onSignedDataData(WebSocket session, SignedDataDataReqModel request) {
        EmptyRespModel respModel = new EmptyRespModel();
        SignedDataDataRespModel dataRespModel = new SignedDataDataRespModel();
        if (request == null || request.getParams() == null) {
            respModel.setId(-1);
            respModel.setStatus(-9);
            respModel.setErrmsg(ErrorMessages.describeErrorCode(-9));
            session.send(JSON.toJSONString(respModel));
            return;
        }

        DataBlock model = request.getParams();
        FileOutputStream fileStream = null;
        FileInputStream fileInputStream = null;

        try {
            // A data block that arrives without an earlier successful SignedDataSign gets status
            // 0.
            if (!sessionStates.containsKey(session)) {
                respModel.setId(request.getId());
                respModel.setStatus(0);
                respModel.setErrmsg(ErrorMessages.describeErrorCode(0));
                session.send(JSON.toJSONString(respModel));
                return;
            }

            // A block is accepted only when its index is one more than the index stored by
            // the last accepted block. Out-of-order, repeated or skipped blocks get status 0 and
            // leave the state unchanged. The lock keeps two blocks for one session from writing at
            // once.
            CertFileHolder holder = sessionStates.get(session);
            synchronized (holder) {
                // blocks must arrive in order
                if (holder.getLastBlockIndex() + 1 != model.getIndex()) {
                    respModel.setId(request.getId());
                    respModel.setStatus(0);
                    respModel.setErrmsg(ErrorMessages.describeErrorCode(0));
                    session.send(JSON.toJSONString(respModel));
                    return;
                }

                fileStream = new FileOutputStream(holder.getFile(), true);


                CryptoHelper cryptoHelper = holder.getCryptoHelper();
                // The block's hex text is decoded to raw bytes before it goes to signUpdate.
                byte[] blockData = Hex.decode(model.getData());
                byte[] signUpdateOutput = cryptoHelper.signUpdate(blockData, 0, blockData.length);

                // Adding the output length keeps index equal to the bytes written so far. For
                // example, 120 bytes from signInit plus 40 from this block gives 160.
                holder.setIndex(holder.getIndex() + signUpdateOutput.length);
                holder.setLastBlockIndex(model.getIndex());
                fileStream.write(signUpdateOutput);
                // The block whose index is count - 1 is the last one. Earlier blocks only append
                // their signUpdate output and wait for more.
                if (model.getIndex() + 1 != model.getCount()) {
                    fileStream.close();
                    return;
                }


                byte[] signFinalOutput = cryptoHelper.signFinal();
                fileStream.write(signFinalOutput);
                holder.setIndex(holder.getIndex() + signFinalOutput.length);

                fileStream.close();


                dataRespModel.setId(request.getId());
                dataRespModel.setStatus(1);
                dataRespModel.setErrmsg(ErrorMessages.describeErrorCode(1));

                // Index has counted every byte written to the file: the signInit output, each
                // signUpdate output and the signFinal output. It must match the file length for the
                // read loop below to cover the whole file.
                final int total = holder.getIndex();
                // Ceiling division into reply blocks. With blockSize 10240 and total 25000,
                // counter is 2 and leftover is 4520, so counter becomes 3 and three blocks go out,
                // the last holding 4520 bytes.
                int counter = total / blockSize;
                int leftover = total % blockSize;
                if (leftover != 0) {
                    counter += 1;
                }

                DataBlock dataBlock = new DataBlock();
                dataBlock.setCount(counter);
                dataBlock.setTotal_size(total);

                fileInputStream = new FileInputStream(holder.getFile());
                byte[] buffer = new byte[blockSize];
                // Each pass reads up to blockSize bytes and sends one reply carrying index i,
                // count and total_size, so the client can reassemble the output. There is a 100 ms
                // pause between sends.
                for (int i = 0; i < counter; i++) {
                    int len = fileInputStream.read(buffer);
                    dataBlock.setData(Hex.encode(true, buffer, 0, len));
                    dataBlock.setIndex(i);
                    // The same DataBlock and response objects are reused and serialized again for
                    // each send.
                    dataRespModel.setParams(dataBlock);

                    session.send(JSON.toJSONString(dataRespModel));

                    Thread.sleep(100L);
                }

                // The file and entry are removed only after every block has been sent. If an
                // exception occurs first, they stay until removeSession, clearAll or a new
                // SignedDataSign.
                holder.getFile().delete();
                sessionStates.remove(session);
            }

        } catch (PkiException te) {
            // Error replies use the plain EmptyRespModel, not the data response type.
            String[] arrays = ErrorMessages.describeException(te).split("\t");
            int errcode = Integer.parseInt(arrays[0]);
            String errmsg = arrays[1];
            respModel.setStatus(errcode);
            respModel.setErrmsg(errmsg);
            session.send(JSON.toJSONString(respModel));
        } catch (Exception be) {
            respModel.setStatus(0);
            respModel.setErrmsg(be.getMessage());
            session.send(JSON.toJSONString(respModel));
        } finally {
            // Both streams are closed again as a fallback, since an exception can skip the
            // explicit closes above; on normal paths fileStream is already closed.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }

    }

}
