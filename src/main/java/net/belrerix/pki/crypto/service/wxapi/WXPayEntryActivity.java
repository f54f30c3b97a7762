/*
 * Runs one WeChat payment and reports the result to the activity that launched it. onCreate sets
 * up and registers the WeChat API, checks that the installed WeChat supports payment, parses the
 * JSON from the "PayParams" intent extra and sends a PayReq on a background thread. WeChat's reply
 * comes back as an intent, passed to handleIntent from onCreate or onNewIntent. That call reaches
 * onResp, which stores the error code and message as JSON under "PayCallbackParams" and finishes.
 * An unsupported WeChat version sets a "PayError" result, and empty parameters show a toast and
 * finish.
 */
package net.belrerix.pki.crypto.service.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.activitys.BaseActivity;
import net.belrerix.pki.keyx.bean.selfservice.BaseModel;
import net.belrerix.pki.keyx.bean.wxpay.WXPayResult;
import net.belrerix.pki.keyx.error.AppLog;

public class WXPayEntryActivity extends BaseActivity implements View.OnClickListener, IWXAPIEventHandler {

    IWXAPI wxApi;
    /**
     * Lets sendPayRequest build and send the request off the UI thread.
     */
    ExecutorService executor = Executors.newCachedThreadPool();
    JSONObject payParams;
    RelativeLayout payNowLayout;

    private void clearAreas() {
        payNowLayout = (RelativeLayout) findViewById(R.id.rl_pay_now);
    }

    private void runPendingTask() {
        String params = null;
        try {
            params = getIntent().getStringExtra("PayParams");
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.logThrowable("WXPayEntryAct", ex);
        }

        // TextUtils.isEmpty covers both a missing extra (null) and an empty string, and either one
        // ends the activity without a payment.
        if (TextUtils.isEmpty(params)) {
            Toast.makeText(this, "支付参数为空", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // Holds the parsed parameters for sendPayRequest, which reads them later on the executor
        // thread.
        payParams = JSON.parseObject(params);

        sendPayRequest();
    }

    private boolean isWxPaySupported() {
        int support = wxApi.getWXAppSupportAPI();

        // Payment is allowed only when the API level reported by WeChat reaches this minimum
        // constant.
        if (support >= 0x22000001)
            return true;
        return false;
    }

    private void sendPayRequest() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PayReq payReq = new PayReq();
                // Each PayReq field is copied from the lower-case JSON key of the same meaning; a
                // missing key leaves that field null.
                payReq.appId = payParams.getString("appid");
                payReq.partnerId = payParams.getString("partnerid");
                payReq.prepayId = payParams.getString("prepayid");
                payReq.packageValue = payParams.getString("package");
                payReq.nonceStr = payParams.getString("noncestr");
                payReq.timeStamp = payParams.getString("timestamp");
                payReq.sign = payParams.getString("sign");

                wxApi.sendReq(payReq);
            }
        });
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay);

        wxApi = WXAPIFactory.createWXAPI(this.getApplicationContext(), "WECHAT_APP_ID_PLACEHOLDER");
        // The API is registered with the same app id it was created with before any request is
        // sent or intent handled.
        wxApi.registerApp("WECHAT_APP_ID_PLACEHOLDER");

        clearAreas();

        if (!isWxPaySupported()) {
            // Failure is still reported with RESULT_OK; callers tell it apart by the "PayError"
            // extra, a BaseModel with code 1 and a message.
            setResult(Activity.RESULT_OK, new Intent().putExtra("PayError", JSON.toJSONString(new BaseModel(1, getString(R.string.wx_pay_wechat_not_support)))));
            finish();
        }

        try {
            runPendingTask();

            // Lets WeChat parse the launching intent and, if it carries a response, deliver it to
            // onResp.
            wxApi.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable("WXPayEntryAct", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() in onResp returns the callback intent that
        // WeChat sent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // 5: WeChat pay response
        if (baseResp.getType() == 5) {
            WXPayResult result = new WXPayResult();
            result.errCode = baseResp.errCode;
            result.errStr = baseResp.errStr;
            // Returns RESULT_OK for every WeChat pay response; success or failure is carried only
            // by errCode inside the JSON.
            this.setResult(Activity.RESULT_OK, this.getIntent().putExtra("PayCallbackParams", JSON.toJSONString(result)));
            finish();
        }
    }
}
