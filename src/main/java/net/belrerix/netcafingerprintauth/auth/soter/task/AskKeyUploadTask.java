/*
 * Captures the app secure key that SOTER hands over during key preparation, keeping its JSON and
 * signature as a KeyParam for the register request, and reports upload success without a network
 * call. setRequest stores the key; execute, via AsyncJsonTask, builds a local {"result": true} and
 * after a short delay handleResponse passes it to the SOTER callback.
 */
package net.belrerix.netcafingerprintauth.auth.soter.task;

import android.support.annotation.NonNull;

import com.tencent.soter.wrapper.wrap_net.ISoterNetCallback;
import com.tencent.soter.wrapper.wrap_net.IWrapUploadKeyNet;

import net.belrerix.netcafingerprintauth.bean.register.KeyParam;

import org.json.JSONException;
import org.json.JSONObject;

public class AskKeyUploadTask extends AsyncJsonTask implements IWrapUploadKeyNet {
    private KeyParam keyParam;
    private ISoterNetCallback<UploadResult> callback = null;

    @Override
    public void setRequest(@NonNull UploadRequest request) {
        setKeyRequest(request);
    }

    /**
     * Each call replaces any earlier key.
     */
    public void setKeyRequest(@NonNull UploadRequest uploadRequest) {
        keyParam = new KeyParam();
        keyParam.setKeyjson(uploadRequest.mKeyJson);
        keyParam.setSignature(uploadRequest.mKeyJsonSignature);

    }

    @Override
    JSONObject buildJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("result", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }


    @Override
    void handleResponse(JSONObject response) {
        // Without a registered callback the result is dropped; a null response reaches SOTER as a
        // null result rather than as a failure.
        if (null != callback) {
            if (null == response) {
                callback.onNetEnd(null);
                return;
            }
            boolean success = response.optBoolean("result", false);
            callback.onNetEnd(new UploadResult(success));
        }
    }

    public KeyParam getKeyParam() {
        return keyParam;
    }

    @Override
    public void execute() {
        super.execute();
    }

    @Override
    public void setCallback(ISoterNetCallback<UploadResult> callback) {
        this.callback = callback;
    }
}
