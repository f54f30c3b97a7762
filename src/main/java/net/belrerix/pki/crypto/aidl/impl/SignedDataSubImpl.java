/*
 * Produces a signature over Base64 input through the crypto service's CryptoHelper and returns it
 * Base64-encoded in a JSON StringResponse. The helper is configured step by step with the detached
 * flag, the certificate-inclusion option, the signer certificate and the algorithm before sign is
 * called with the PIN. An optional timestamp step follows. As in the signature stub, an empty PIN
 * is rejected with code 6, and exceptions become a numeric code with their message.
 */
package net.belrerix.pki.crypto.aidl.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.aidl.SignedDataInterface;
import net.belrerix.pki.crypto.aidl.impl.bean.StringResponse;
import net.belrerix.pki.crypto.android.exceptions.CertNotActiveException;
import net.belrerix.pki.crypto.android.exceptions.CertOutOfDateException;
import net.belrerix.pki.crypto.android.exceptions.CertRevokedException;
import net.belrerix.pki.crypto.android.exceptions.DeviceNotFoundException;
import net.belrerix.pki.crypto.android.exceptions.PinErrorException;
import net.belrerix.pki.crypto.android.exceptions.UserCancelException;
import net.belrerix.pki.crypto.android.api.CryptoHelper;
import net.belrerix.pki.keyx.BelrerixApplication;

@Deprecated
public class SignedDataSubImpl extends SignedDataInterface.Stub {

    /*
    * @param timeStampServer 时间戳服务器地址，可以为空
    * */
    @Override
    public String sign(String signCert, String data, int algorithmType,
                       boolean detached, int includeCertOption, String PIN, String timeStampServer) {

        StringResponse stringResponse;

        byte[] result;


        // The check runs before the crypto service is touched, so an empty or null PIN returns
        // without configuring anything.
        if (TextUtils.isEmpty(PIN)) {
            return JSON.toJSONString(new StringResponse(6, "PIN码不能为空"));
        }

        try {
            CryptoHelper cryptoHelper = BelrerixApplication
                    .getInstance().getCryptoService().getCryptoHelper();
            // All of these setters run before sign, so the sign call sees the complete
            // configuration.
            cryptoHelper.setDetached(detached);
            cryptoHelper.setIncludeCertOption(includeCertOption);
            Certificate certificate = new Certificate(signCert);
            cryptoHelper.setSignCertificate(certificate);
            // Malformed Base64 throws IllegalArgumentException here, which the generic catch
            // reports as -1.
            byte[] bindata = Base64.decode(data, Base64.NO_WRAP);
            cryptoHelper.setIncludeCertOption(2);
            cryptoHelper.setSignAlgorithm(0, algorithmType);
            // sign receives the whole decoded input, from offset 0 to its full length.
            result = cryptoHelper.sign(PIN,
                    bindata, 0, bindata.length);
            // Any non-null timeStampServer, even an empty string, replaces the sign output with
            // addTimeStamp's bytes, so the response then carries those bytes instead.
            if (timeStampServer != null) {
                result = cryptoHelper.addTimeStamp(timeStampServer);
            }
            // Encoded with NO_WRAP, so the payload is a single line of Base64.
            stringResponse = new StringResponse(Base64.encodeToString(result, Base64.NO_WRAP));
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
        }
        // Both a successful result and any caught failure leave through this single return,
        // because only the PIN check returns early.
        return JSON.toJSONString(stringResponse);
    }
}
