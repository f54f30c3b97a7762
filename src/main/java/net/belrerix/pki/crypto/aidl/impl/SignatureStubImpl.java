/*
 * Signs caller-supplied Base64 input with a certificate's key through the crypto service's
 * SignOperator and returns a JSON StringResponse. Both methods follow one sequence: reject an
 * empty PIN with code 6, parse the certificate, bind it with signMode and PIN through
 * setCertificate, decode the input, produce the signature and Base64-encode it without line wraps.
 * sign feeds raw data through update and then getSignature, while signHash passes an already
 * computed hash in one call. Failures become a code and message, and a Certificate that was
 * created is freed in finally.
 */
package net.belrerix.pki.crypto.aidl.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.aidl.SignatureInterface2;
import net.belrerix.pki.crypto.aidl.impl.bean.StringResponse;
import net.belrerix.pki.crypto.android.exceptions.CertNotActiveException;
import net.belrerix.pki.crypto.android.exceptions.CertOutOfDateException;
import net.belrerix.pki.crypto.android.exceptions.CertRevokedException;
import net.belrerix.pki.crypto.android.exceptions.DeviceNotFoundException;
import net.belrerix.pki.crypto.android.exceptions.PinErrorException;
import net.belrerix.pki.crypto.android.exceptions.UserCancelException;
import net.belrerix.pki.crypto.android.api.SignOperator;
import net.belrerix.pki.keyx.BelrerixApplication;

@Deprecated
public class SignatureStubImpl extends SignatureInterface2.Stub {

    /**
     * 使用证书对Base64编码的数据签名
     */
    @Override
    public String sign(int signMode, String certificate, String PIN, String indata) {
        // cert is declared outside the try so the finally block can reach it. It stays null if the
        // Certificate constructor throws, and the null check then skips free.
        Certificate cert = null;
        StringResponse stringResponse = null;

        // TextUtils.isEmpty treats both null and "" as empty. The PIN is rejected before any
        // certificate is parsed, so there is nothing to free on this path.
        if (TextUtils.isEmpty(PIN))
            return JSON.toJSONString(new StringResponse(6, "PIN码不能为空"));
        try {
            cert = new Certificate(certificate);

            //开始签名
            SignOperator operator = BelrerixApplication.getInstance().getCryptoService().getSignOperator();
            // The certificate, mode and PIN are set on the operator before any data is fed to it,
            // and signHash keeps the same order.
            operator.setCertificate(signMode, cert, PIN);

            // The input is decoded with NO_WRAP. Malformed Base64 makes Base64.decode throw
            // IllegalArgumentException, which falls to the generic catch and is reported as -1.
            byte bs[] = Base64.decode(indata, Base64.NO_WRAP);
            // The whole decoded array is fed in a single update call, from offset 0 to its full
            // length.
            operator.update(bs, 0, bs.length);

            byte result[] = operator.getSignature();
            // A null signature is not treated as a failure: it gives a null-payload response
            // rather than an error code.
            if (null != result) {
                stringResponse = new StringResponse(Base64.encodeToString(result, Base64.NO_WRAP));
                return JSON.toJSONString(stringResponse);
            } else {
                stringResponse = new StringResponse(null);
                return JSON.toJSONString(stringResponse);
            }
        } catch (PinErrorException e) {
            stringResponse = new StringResponse(6, e.getMessage());
        } catch (CertNotActiveException e) {
            stringResponse = new StringResponse(5, e.getMessage());
        } catch (CertOutOfDateException e) {
            stringResponse = new StringResponse(3, e.getMessage());
        } catch (DeviceNotFoundException e) {
            stringResponse = new StringResponse(7, e.getMessage());
        } catch (CertRevokedException e) {
            stringResponse = new StringResponse(7, e.getMessage());
        } catch (UserCancelException e) {
            stringResponse = new StringResponse(2, e.getMessage());
        } catch (Exception e) {
            stringResponse = new StringResponse(-1, e.getMessage());
        } finally {
            // Also runs after the returns inside the try, so the certificate is freed on success,
            // on a null result and after every caught exception.
            if (null != cert)
                cert.free();
        }

        return JSON.toJSONString(stringResponse);
    }


    /**
     * 使用证书对Base64编码的哈希值签名
     */
    @Override
    public String signHash(int signMode, String certificate, String PIN, String indata) {
        Certificate cert = null;
        StringResponse stringResponse = null;
        try {
            // The PIN check sits inside the try here, so this early return still runs the finally
            // block, with cert still null, and nothing is freed.
            if (TextUtils.isEmpty(PIN))
                return JSON.toJSONString(new StringResponse(6, "PIN码不能为空"));
            cert = new Certificate(certificate);

            //开始签名
            SignOperator operator = BelrerixApplication.getInstance().getCryptoService().getSignOperator();
            operator.setCertificate(signMode, cert, PIN);

            byte bs[] = Base64.decode(indata, Base64.NO_WRAP);
            // indata is already a hash, so it goes to signHash in one call instead of update
            // followed by getSignature.
            byte result[] = operator.signHash(bs);
            if (null != result) {
                // NO_WRAP keeps the encoded signature on one line with no trailing newline,
                // matching sign.
                stringResponse = new StringResponse(Base64.encodeToString
                        (result, Base64.NO_WRAP));
                return JSON.toJSONString(stringResponse);
            } else {
                stringResponse = new StringResponse(null);
                return JSON.toJSONString(stringResponse);
            }
        } catch (PinErrorException e) {
            stringResponse = new StringResponse(6, e.getMessage());
        } catch (CertNotActiveException e) {
            stringResponse = new StringResponse(5, e.getMessage());
        } catch (CertOutOfDateException e) {
            stringResponse = new StringResponse(3, e.getMessage());
        } catch (DeviceNotFoundException e) {
            stringResponse = new StringResponse(7, e.getMessage());
        } catch (CertRevokedException e) {
            stringResponse = new StringResponse(7, e.getMessage());
        } catch (UserCancelException e) {
            stringResponse = new StringResponse(2, e.getMessage());
        } catch (Exception e) {
            stringResponse = new StringResponse(-1, e.getMessage());
        } finally {
            if (null != cert)
                cert.free();
        }

        return JSON.toJSONString(stringResponse);
    }
}
