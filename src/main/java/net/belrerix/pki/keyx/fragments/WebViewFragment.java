/*
 * Hosts a WebView that loads a self-service page and connects it to native screens. The page
 * reaches native code through jsInterface, registered under the name "belrerixSelfService". Native
 * results come back as a loaded "javascript:name('...')" URL, where name is the callback that
 * jsInterface currently holds. onActivityResult picks the QR-code, file-chooser, payment or
 * liveness handler by request code, and a granted permission result with code 9 starts the
 * liveness screen under code 25. Between onStart and onStop a broadcast receiver passes
 * connectivity changes through networkHandler into the WebView. Backup requests go to the attached
 * activity when it implements BackupCallback.
 */
package net.belrerix.pki.keyx.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.sensetime.liveness.silent.SilentLivenessActivity;
import com.sensetime.liveness.silent.SilentLivenessImageHolder;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.bean.selfservice.BaseModel;
import net.belrerix.pki.keyx.bean.selfservice.LivenessModel;
import net.belrerix.pki.keyx.bean.selfservice.QrcodeModel;
import net.belrerix.pki.keyx.prefs.SettingConstants;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.NetworkUtil;
import net.belrerix.pki.keyx.views.BelrerixSelfServiceJSInterface;
import net.belrerix.pki.keyx.views.ProgressWebChromeClient;
import net.belrerix.pki.keyx.views.ProgressWebViewClient;

public class WebViewFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener{
    WebView webView;
    ProgressBar progressBar;
    ProgressWebChromeClient chromeClient;
    /**
     * Set in onAttach only when the context implements BackupCallback, and reset to null in
     * onDetach. backup() dereferences it directly, so it may only be called while such a host is
     * attached.
     */
    BackupCallback host;
    /**
     * Created in initWebView, so it exists only after onCreateView. It supplies the callback name
     * used by every result handler and the can-go-back flag read by handleBack.
     */
    BelrerixSelfServiceJSInterface jsInterface;
    BroadcastReceiver networkReceiver;  //标识网络接收器
    @SuppressLint("HandlerLeak")
    Handler networkHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1){
                // arg1 carries NetworkUtil.getNetworkType, where 0 means no network. For example,
                // 0 gives offline, and any other type such as 1 gives online, matching the != 0
                // test in initWebView.
                webView.setNetworkAvailable(msg.arg1 == 0 ? false : true); //将网络状态更新到文档对象中去
            }
        }
    };

    /**
     * Does nothing when no callback name is recorded. On RESULT_OK it sends a LivenessModel with
     * code 0, the base64 JPEG and its mime type as a JSON string. Any other result code is turned
     * into a message by the holder and sent through sendJsError.
     */
    private void handleLivenessResult(int resultCode, Intent data) {
        String callbackFunction = jsInterface.getCallbackFunction();  //获取初始化回调函数
        if (TextUtils.isEmpty(callbackFunction)){
            return;
        }
        if (resultCode == Activity.RESULT_OK){ //刷脸成功
            try {
                String imageDataStr = SilentLivenessImageHolder.getFaceImageJpgB64(); //照片的base64
                // Only the length of the base64 image is logged, not its content.
                AppLog.logError("WebViewFragment","imageDataSize " + imageDataStr.length());
                String loadUrl = String.format("javascript:%s('%s');",callbackFunction,JSON.toJSONString(new LivenessModel(0,"成功",imageDataStr,"image/jpg")));
                webView.loadUrl(loadUrl); //结果回调
            }catch (Exception e){
                e.printStackTrace();
                // A failure while reading the image or loading the URL is reported to the page as
                // a code-1 error instead of being raised.
                sendJsError(callbackFunction,e.getMessage()); //返回错误信息
            }
        }else {
            String errorStr = SilentLivenessImageHolder.getResultCodeMsg(getContext(),resultCode);
            sendJsError(callbackFunction,errorStr); //返回错误信息
        }
        // Runs after both the success and the error branch, so the captured image does not outlive
        // one result.
        SilentLivenessImageHolder.clearData(); //数据清理
    }

    /**
     * Called only for RESULT_OK. The JSON is escaped because it is placed inside single quotes.
     * For example, a scanned value it's becomes it\'s in the URL, so the quote does not end the
     * argument early.
     */
    private void handleQrcodeResult(Intent data) {
        String code = data.getStringExtra("qrcode_result");  //获取扫码值
        String callbackFunction = jsInterface.getCallbackFunction();  //获取初始化回调函数
        QrcodeModel model = new QrcodeModel(0,"成功",code);
        if (!TextUtils.isEmpty(callbackFunction)){
            String loadUrl = String.format("javascript:%s('%s');",callbackFunction,escapeJsString(JSON.toJSONString(model)));
            webView.loadUrl(loadUrl); //结果回调
        }
    }

    private void bindViews(View parent){
        // The progress bar must be bound before initWebView, because the chrome client is
        // constructed with it.
        progressBar = parent.findViewById(R.id.progressBar);
        initWebView(parent);
    }

    /**
     * A single denied entry aborts with an error sent to the page. An empty grantResults array
     * passes the loop and still starts the liveness screen. Request code 25 is the one
     * onActivityResult routes to handleLivenessResult.
     */
    private void handlePermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        String callbackFunction = jsInterface.getCallbackFunction();
        if (TextUtils.isEmpty(callbackFunction)){
            return;
        }
        for (int i = 0;i < grantResults.length;i++){
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                sendJsError(callbackFunction,"请授予相机和存储读写权限");
                return;
            }
        }
        Intent intent = new Intent(getActivity(), SilentLivenessActivity.class); //启动刷脸sdk
        startActivityForResult(intent,25);
    }

    private void registerNetworkReceiver() {
        // The null check makes repeated onStart calls register only once until onStop clears the
        // field. getContext() is null when the fragment is detached, and then nothing is
        // registered.
        if (networkReceiver == null && getContext() != null) {
            networkReceiver = new BroadcastReceiver() { //实例化监听器
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {   //判断广播消息
                        int netWorkState = NetworkUtil.getNetworkType(context);  //获取网络的链接情况
                        Message message = new Message();  //实例化内部消息对象
                        message.what = 1;  //消息标识
                        message.arg1 = netWorkState;   //将网络状态通知给handler
                        // The network state goes through networkHandler, so the WebView is updated
                        // on the handler's thread rather than directly inside onReceive.
                        networkHandler.sendMessage(message);  //发送消息
                    }
                }
            };
            //将处理好的网络监听器，注册给活动
            IntentFilter intentFilter = new IntentFilter();  //实例化意图过滤器
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);   //监听网络变化广播
            getContext().registerReceiver(networkReceiver, intentFilter);  //注册广播监听器
        }
    }

    /**
     * chromeClient may hold one of two pending chooser callbacks: an array form
     * (getUploadMessageAboveL) and a single-Uri form. The array form is checked first. Each
     * callback receives exactly one value, the picked Uri or null on cancel, and is then cleared
     * so a later result cannot reach a stale callback.
     */
    private void handleFileChooserResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {//获得文件后上传
            if (chromeClient.getUploadMessage() == null && chromeClient.getUploadMessageAboveL() == null) {
                return;
            }
            Uri result = data.getData();
            if (chromeClient.getUploadMessageAboveL() != null) {
                chromeClient.getUploadMessageAboveL().onReceiveValue(new Uri[] { result });
                chromeClient.setUploadMessageAboveL(null);
                return;
            } else {
                if (chromeClient.getUploadMessage() == null) {
                    return;
                }
                chromeClient.getUploadMessage().onReceiveValue(result);
            }
        } else {
            // 取消文件选择
            if (chromeClient.getUploadMessageAboveL() != null) {
                // Passing null lets the page's chooser complete as cancelled instead of waiting
                // for a value.
                chromeClient.getUploadMessageAboveL().onReceiveValue(null);
                chromeClient.setUploadMessageAboveL(null);
                return;
            } else {
                if (chromeClient.getUploadMessage() == null) {
                    return;
                }
                chromeClient.getUploadMessage().onReceiveValue(null);
            }
        }
        // Reached only by the single-Uri paths, because both array-form paths return early after
        // clearing their own callback.
        chromeClient.setUploadMessage(null);
    }

    private void initWebView(View parent) {
        webView = parent.findViewById(R.id.webview);
        chromeClient = new ProgressWebChromeClient(this,progressBar);
        // These three names are removed before "belrerixSelfService" is added, so the page sees
        // only this fragment's interface among them.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");//修复漏洞
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        WebSettings settings = webView.getSettings();
        // JavaScript must be on both for the bridge and for the javascript: URLs that every result
        // handler loads.
        settings.setJavaScriptEnabled(true);//设置支持Javascript
        settings.setSaveFormData(false); // 不保存数据表单数据
        settings.setSavePassword(false); //不保存密码信息
        // Seeds the page's online state before any connectivity broadcast arrives. 0 from
        // NetworkUtil means no network.
        webView.setNetworkAvailable(NetworkUtil.getNetworkType(getContext()) != 0);    //更新网络的状态
        jsInterface = new BelrerixSelfServiceJSInterface(this);
        webView.addJavascriptInterface(jsInterface,"belrerixSelfService");	//注入 J/S 交流接口
        // 设置可以调试web
        if (SettingConstants.debugMode) {
            // setWebContentsDebuggingEnabled is static, so it applies to every WebView in the
            // process, not only this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setWebChromeClient(chromeClient);
        /**
         * 除了WebView的默认属性，我们可以为WebView添加一个WebViewClient属性对象。这将允许我们挂接到某
         * 些可能出现的事件，例如按下导航链接、表单提交等等。它还将允许我们在上述事件中对已加载的页面所要使用的一些信
         * 息进行维护。为了使用一个WebViewClient对象，我们只需要简单地覆盖一些我们特例关注的事件。
         */
        webView.setWebViewClient(new ProgressWebViewClient());
        String selfUrl = "";
        try {
            // The entry URL comes from the hosting activity's "self_service" extra. If reading it
            // throws, for example with no activity, the error is logged and selfUrl stays empty.
            selfUrl = getActivity().getIntent().getStringExtra("self_service");
        }catch (Exception e){
            e.printStackTrace();
            AppLog.logThrowable("WebViewFragment",e);
        }
        // Both a null and an empty extra fall back to the default page.
        if (TextUtils.isEmpty(selfUrl)){
            webView.loadUrl("https://service.example/um/index.html"); //加载默认首页
        }else {
            webView.loadUrl(selfUrl); //加载自助服务入口
        }
    }

    private void sendJsError(String callbackFunction,String errorMsg) {
        // Failures use LivenessModel code 1 with only a message. The JSON is escaped so the
        // message can sit inside the single-quoted argument.
        String loadUrl = String.format("javascript:%s('%s');",callbackFunction,escapeJsString(JSON.toJSONString(new LivenessModel(1,errorMsg))));
        webView.loadUrl(loadUrl); //失败回调
    }

    /**
     * Backslashes are doubled first so the backslashes added later are not doubled again. For
     * example, a'b\c becomes a'b\\c and then a\'b\\c. In the opposite order, the \' would become
     * \\' and end the string.
     */
    private static String escapeJsString(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Calls the page callback with two arguments. On RESULT_OK these are the escaped PayError text
     * and then the PayCallbackParams, each defaulting to empty. Otherwise they are a code-1
     * BaseModel carrying the pay_done_fail message and an empty string. Nothing is loaded when no
     * callback name is recorded.
     */
    private void handlePayResult(int resultCode, Intent data) {
        String loadUrl ;
        if (resultCode == Activity.RESULT_OK){
            String callbackParams = data.getStringExtra("PayCallbackParams");
            String errorMsg = data.getStringExtra("PayError");
            if (TextUtils.isEmpty(callbackParams)){
                callbackParams = "";
            }
            if (TextUtils.isEmpty(errorMsg)){
                errorMsg = "";
            }
            String funciton = jsInterface.getCallbackFunction();;
            if (TextUtils.isEmpty(funciton)){
                return;
            }
            loadUrl = String.format("javascript:%s('%s','%s');",funciton,escapeJsString(errorMsg),escapeJsString(callbackParams));
        }else{
            String funciton = jsInterface.getCallbackFunction();;
            String model = JSON.toJSONString(new BaseModel(1,getString(R.string.pay_done_fail)));
            if (TextUtils.isEmpty(funciton)){
                return;
            }
            loadUrl = String.format("javascript:%s('%s','%s');",funciton,model,"");
        }
        webView.loadUrl(loadUrl);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The checks are separate ifs, but the codes differ, so at most one handler runs. Only the
        // QR handler requires RESULT_OK; the others also receive cancel results.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK){  //处理扫码结果
            handleQrcodeResult(data);
        }
        if (requestCode == 100) {
            handleFileChooserResult(resultCode,data);  //文件请求
        }
        if (requestCode == 11){ //结算页返回结果
            handlePayResult(resultCode,data);
        }
        if (requestCode == 25){ //活体检测
            handleLivenessResult(resultCode,data);
        }
    }

    public void handleBack() {
        // 让页面先处理返回，页面未处理则关闭当前页
        webView.loadUrl("javascript:clickBackBtn();");
        // After 500 ms the can-go-back flag decides. If it is still false the activity is
        // finished. If it is true it is reset to false, so the next back press starts from false
        // again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!jsInterface.isCanGoBack()){
                    finishActivity(); //关闭自助页面
                }else {
                    jsInterface.setCanGoBack(false);
                }
            }
        }, 500);
    }

    public void backup(String commonName, String key) {
        if (host.isBackupAvailable()) {
            host.backupPassword(commonName, key);
        } else {
            // When backup is unavailable, the page is told at once through the same notify path
            // that notifyBackupResult uses.
            jsInterface.onBackupPwdNotify(false,"备份不可用，请检查手机权限和锁屏密码是否设置！");
        }
    }

    public void notifyBackupResult(boolean success, String msg) {
        // Forwards an asynchronous backup outcome from the host to the page.
        jsInterface.onBackupPwdNotify(success,msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview,container,false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof BackupCallback){
            host =(BackupCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true reports every long click as consumed.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 9 is handled here; handlePermissionResult continues the liveness flow.
        if (requestCode == 9){
            handlePermissionResult(permissions,grantResults);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerNetworkReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getContext() != null && networkReceiver != null ){
            // Pairs with the registration in onStart. Clearing the field lets the next onStart
            // register again.
            getContext().unregisterReceiver(networkReceiver); //取消监听器
            networkReceiver = null;
        }
    }
}
