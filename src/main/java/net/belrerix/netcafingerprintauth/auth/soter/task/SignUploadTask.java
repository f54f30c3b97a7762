/*
 * Receives the fingerprint-signed challenge from SOTER through setRequest and keeps the signed
 * JSON and signature as a SignDataPram, which FingerprintAuthenticator stamps with the algorithm
 * OID and sends to the server. execute, inherited from AsyncJsonTask, answers with a locally built
 * {"is_authenticated": true} after the background delay, and handleResponse forwards it as an
 * UploadSignatureResult.
 */
package net.belrerix.netcafingerprintauth.auth.soter.task;

import android.support.annotation.NonNull;

import com.tencent.soter.wrapper.wrap_net.ISoterNetCallback;
import com.tencent.soter.wrapper.wrap_net.IWrapUploadSignature;

import net.belrerix.netcafingerprintauth.bean.SignDataPram;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUploadTask extends AsyncJsonTask implements IWrapUploadSignature {
    private SignDataPram signData;
    private ISoterNetCallback<UploadSignatureResult> callback;

    /**
     * Overwrites any earlier signature; getSignData returns null until this runs.
     */
    public void setSignatureRequest(@NonNull UploadSignatureRequest uploadSignatureRequest) {
        signData = new SignDataPram();
        signData.setTbs(uploadSignatureRequest.signatureJson);
        signData.setTbs_signature(uploadSignatureRequest.signatureData);
    }

    @Override
    public void setRequest(@NonNull UploadSignatureRequest request) {
        setSignatureRequest(request);
    }

    @Override
    JSONObject buildJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("is_authenticated", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }


    @Override
    void handleResponse(JSONObject response) {
        // A null response is passed on as a null result; without a callback nothing is reported.
        if (null != response) {
            boolean success = response.optBoolean("is_authenticated", false);
            if (null != callback) {
                callback.onNetEnd(new UploadSignatureResult(success));
            }
        } else {
            if (null != callback)
                callback.onNetEnd(null);
        }
    }

    @Override
    public void setCallback(ISoterNetCallback<UploadSignatureResult> callback) {
        this.callback = callback;
    }

    public SignDataPram getSignData() {
        return signData;
    }
}
