/*
 * MobileKeyManager is a singleton that connects this device to a peer through a MobileP2PComm and
 * registers itself as that link's UI notifier. connect opens the link and starts a thread that
 * loops a muted audio file. CommConnected stops that playback, and both connection callbacks post
 * what=1 or what=2 messages to an optional UI handler. RecvNotify decodes each incoming UTF-8 JSON
 * request and dispatches it by its "function" field to MobileKeyService. It returns the JSON reply
 * followed by a zero byte. lastActivityTime is refreshed by a successful connect, by disconnect
 * and by every callback, and isExpired reads it.
 */
package net.belrerix.pki.keyx.connection;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.belrerix.mobilekey.MobileP2PComm;
import net.belrerix.mobilekey.MobileUINotifier;
import net.belrerix.mobilekey.BelrerixMobileKeyMobileComm;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.bean.mobilekey.ChangePwdReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.CreateDataReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.DataLengthRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.DataReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.EmptyKeyReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.EmptyKeyRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.EnumDevicesRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.GetPwdRetryNumReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.KeyPairDecryptReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.KeyPairDecryptRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.KeyPairSignReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.KeyPairSignRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.MobileGetCertsReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.MobileGetCertsRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.ReadDataReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.ReadDataRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.RetryNumRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.VerifyPwdReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.WriteDataReqModel;
import net.belrerix.pki.keyx.error.FileUtils;
import net.belrerix.pki.keyx.error.MobileKeyService;

/**
 * Class description：BelreRix Mobile key通用处理器
 */
public class MobileKeyManager implements MobileUINotifier, Connection {

    /**
     * Created lazily by getInstance; the synchronized static method stops two concurrent first
     * calls from building two managers.
     */
    private static MobileKeyManager instance;

    /**
     * Created once in the constructor and never reassigned, because it is also the monitor that
     * guards silentPlaybackWanted and every player call.
     */
    private MediaPlayer player;

    /**
     * Overwritten by each connect call and only started, never read back, in this class.
     */
    private Thread worker;

    // Guarded by player; cleared by stopSilentPlayback so a late worker does not start playback.
    private boolean silentPlaybackWanted = false;

    /**
     * Obtained once in the constructor; connect registers this manager as its notifier before
     * every connection attempt.
     */
    private MobileP2PComm comm;

    /**
     * Stays empty until a connect call returns 0, and hasKey treats an empty value as having no
     * key.
     */
    private String connectAddress = "";

    /**
     * May remain null; both connection callbacks check it before sending, so no UI messages are
     * posted until setUiHandler is called.
     */
    private Handler uiHandler;

    private MobileKeyManager() {
        comm = BelrerixMobileKeyMobileComm.getInstance();
        player = new MediaPlayer();
    }

    /**
     * Synchronized on the class so the null check and the assignment happen as one step.
     */
    public synchronized static MobileKeyManager getInstance() {
        if (instance == null) {
            instance = new MobileKeyManager();
        }
        return instance;
    }

    public long connect(String device) {
        comm.SetUINotifier(this);
        // The flag is raised before ConnectToPC. A CommConnected callback that arrives before the
        // worker gets the lock then clears it, and the worker skips playback.
        synchronized (player) {
            silentPlaybackWanted = true;
        }
        long result = comm.ConnectToPC(device);
        // Only result 0 records the address and stamps activity time; any other code is returned
        // to the caller unchanged.
        if (result == 0) {
            connectAddress = device;
            lastActivityTime = System.currentTimeMillis();
        }
        // The thread starts whatever the connect result. It holds the player lock for the whole
        // setup, so stopSilentPlayback waits until prepare and start finish and then stops the
        // player.
        worker = new Thread() {
            @Override
            public void run() {
                synchronized (player) {
                    try {
                        if (silentPlaybackWanted) {
                            startSilentPlayback();
                        }
                    } catch (Exception e) {
                        // Failures while copying the file or setting up the player are printed and
                        // swallowed; connect's return value does not depend on them.
                        e.printStackTrace();
                    }
                }
            }
        };
        worker.start();
        return result;
    }

    /**
     * 设置Handler
     */
    public void setUiHandler(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    /**
     * Changed only through setStatusFlag and reported by isFlagged; connect and disconnect never
     * touch it.
     */
    private boolean statusFlag = false;

    /**
     * 设置标志
     */
    public void setStatusFlag(boolean statusFlag) {
        this.statusFlag = statusFlag;
    }

    // 最近活动时间
    private long lastActivityTime = 0;

    /**
     * 是否过期（距最近活动超过8小时）
     */
    @Override
    public boolean isExpired() {
        // 28800000 is 8 × 3600 × 1000 ms. Before any activity, lastActivityTime is 0, so the
        // difference is the whole epoch time and the manager counts as expired.
        return System.currentTimeMillis() - lastActivityTime > 28800000L;
    }

    /**
     * 是否有key
     */
    @Override
    public boolean hasKey() {
        // TextUtils.isEmpty is true for both null and "", so this turns true only after a connect
        // that returned 0.
        return !TextUtils.isEmpty(connectAddress);
    }

    /**
     * 是否带有标志
     */
    @Override
    public boolean isFlagged() {
        return statusFlag;
    }

    /**
     * 是否连接成功
     */
    @Override
    public boolean isConnected() {
        // Only a status of exactly 1 counts as connected; every other value from the link reads as
        // false.
        return comm.GetConnectStatus() == 1L;
    }


    /**
     * 返回地址
     */
    public String getConnectAddress() {
        return connectAddress;
    }

    public void clearCache() {
        // Clears the static sessions store held by MobileKeyService, so it affects every user of
        // that store, not just this connection.
        MobileKeyService.sessions.clear();
    }

    public void refresh() {
        comm.Refresh();
    }

    public void disconnect() {
        // The activity stamp is taken first, so isExpired counts from the moment of closing;
        // playback stops after the link is closed.
        lastActivityTime = System.currentTimeMillis();
        comm.CloseConnect();
        stopSilentPlayback();
    }

    /**
     * Returns an EmptyKeyRespModel with only its status set, as UTF-8 JSON. If serialization
     * throws, the empty array is returned and handleRequest still appends its terminator.
     */
    private byte[] buildStatusResponse(int status) {
        byte[] result = new byte[]{};
        EmptyKeyRespModel respModel = new EmptyKeyRespModel();
        respModel.setStatus(status);
        try {
            result = JSON.toJSONString(respModel).getBytes("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 设备处理分发
     */
    private byte[] handleRequest(String json) {
        // Starting from an empty array means a branch whose serialization throws still yields a
        // one-byte reply that holds only the terminator.
        byte[] result = new byte[]{};
        String function = null;
        try {
            // Any exception while parsing or reading the field leaves function null. Null matches
            // no branch, so it falls to the final else and gets the status -9 reply.
            function = JSON.parseObject(json, EmptyKeyReqModel.class).getFunction();
        } catch (Exception e) {
            function = null;
        }
        // Each branch parses the full JSON again into its own request model and serializes what
        // the service returns. equals is called on the literal, so a null function never throws
        // here.
        if ("EnumDevices".equals(function)) {
            //查询设备
            EnumDevicesRespModel respModel = MobileKeyService.enumDevices();
            try {
                result = JSON.toJSONString(respModel).getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("GetCerts".equals(function)) {
            // This typed parse and the service call are outside any try. Their exceptions leave
            // handleRequest and reach whoever called RecvNotify.
            MobileGetCertsReqModel reqModel = JSON.parseObject(json, MobileGetCertsReqModel.class);
            MobileGetCertsRespModel respModel = MobileKeyService.getCertificates(reqModel);
            try {
                result = JSON.toJSONString(respModel).getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("ChangePwd".equals(function)) {
            ChangePwdReqModel reqModel = JSON.parseObject(json, ChangePwdReqModel.class);
            RetryNumRespModel respModel = MobileKeyService.changePassword(reqModel);
            try {
                result = JSON.toJSONString(respModel).getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("Cipher".equals(function)) {

            // Cipher gets the same fixed -9 status reply as the unknown-function case.
            result = buildStatusResponse(-9);
        } else if ("CreateData".equals(function)) {
            CreateDataReqModel reqModel = JSON.parseObject(json, CreateDataReqModel.class);
            EmptyKeyRespModel respModel = MobileKeyService.createData(reqModel);
            try {
                result = JSON.toJSONString(respModel).getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("DeleteData".equals(function)) {
            DataReqModel reqModel = JSON.parseObject(json, DataReqModel.class);
            EmptyKeyRespModel respModel = MobileKeyService.deleteData(reqModel);
            try {
                result = JSON.toJSONString(respModel).getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("GetDataLength".equals(function)) {
            DataReqModel reqModel = JSON.parseObject(json, DataReqModel.class);
            DataLengthRespModel respModel = MobileKeyService.getDataLength(reqModel);
            try {
                result = JSON.toJSONString(respModel).getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("ReadData".equals(function)) {
            ReadDataReqModel reqModel = JSON.parseObject(json, ReadDataReqModel.class);
            ReadDataRespModel respModel = MobileKeyService.readData(reqModel);
            try {
                result = JSON.toJSONString(respModel).getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("WriteData".equals(function)) {
            WriteDataReqModel reqModel = JSON.parseObject(json, WriteDataReqModel.class);
            EmptyKeyRespModel respModel = MobileKeyService.writeData(reqModel);
            try {
                result = JSON.toJSONString(respModel).getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("KeyPairSign".equals(function)) {
            KeyPairSignReqModel reqModel = JSON.parseObject(json, KeyPairSignReqModel.class);
            KeyPairSignRespModel respModel = MobileKeyService.sign(reqModel);
            try {
                result = JSON.toJSONString(respModel).getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if ("KeyPairDecrypt".equals(function)) {
            KeyPairDecryptReqModel reqModel = JSON.parseObject(json, KeyPairDecryptReqModel.class);
            KeyPairDecryptRespModel respModel = MobileKeyService.decrypt(reqModel);
            try {
                result = JSON.toJSONString(respModel).getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("VerifyPwd".equals(function)) {
            VerifyPwdReqModel reqModel = JSON.parseObject(json, VerifyPwdReqModel.class);
            RetryNumRespModel respModel = MobileKeyService.verifyPassword(reqModel);
            try {
                result = JSON.toJSONString(respModel).getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("GetPwdRetryNumber".equals(function)) {
            GetPwdRetryNumReqModel reqModel = JSON.parseObject(json, GetPwdRetryNumReqModel.class);
            RetryNumRespModel respModel = MobileKeyService.getRetryNum(reqModel);
            try {
                result = JSON.toJSONString(respModel).getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // UnlockUserPwd 及未知功能均不支持
            result = buildStatusResponse(-9);
        }
        // Adds one 0x00 terminator. A 10-byte JSON reply becomes 11 bytes, with tmp[10] equal to
        // 0. Java zero-fills new arrays, so the next line only makes the terminator explicit.
        byte[] tmp = new byte[result.length + 1];
        tmp[result.length] = 0x00;
        System.arraycopy(result, 0, tmp, 0, result.length);
        return tmp;
    }

    /**
     * 循环播放静音音频
     */
    private void startSilentPlayback() throws IOException {
        // reset returns the player to its idle state, and only then can setDataSource be called
        // again; stop runs first only when the player is active.
        if (player.isPlaying()) {
            player.stop();
        }
        player.reset();
        player.setLooping(true);
        // Both channels are set to zero, so the looping track makes no sound.
        player.setVolume(0.0f, 0.0f);
        Context context = BelrerixApplication.getInstance().getApplicationContext();
        File silent = new File(context.getFilesDir(), "silent.mp3");
        // Copies the raw resource into the app's files directory on every call, overwriting any
        // earlier copy, and the player then reads that copy.
        FileUtils.copyStreamToFile(context.getResources().openRawResource(R.raw.silent), silent.getAbsolutePath());
        FileInputStream in = new FileInputStream(silent);
        // MediaPlayer.setDataSource(FileDescriptor) does not need the descriptor after it returns.
        // The finally closes the stream even if setDataSource throws.
        try {
            player.setDataSource(in.getFD());
        } finally {
            in.close();
        }
        // prepare runs synchronously, so the worker blocks here while holding the player lock.
        player.prepare();
        player.start();
    }

    /**
     * 停止静音播放
     */
    private void stopSilentPlayback() {
        // Uses the worker's lock. Clearing the flag stops a worker that has not yet taken the
        // lock, and stop handles one that has already started playback.
        synchronized (player) {
            silentPlaybackWanted = false;
            if (player.isPlaying()) {
                player.stop();
            }
        }
    }


    /**
     * 通讯已连接
     */
    @Override
    public void CommConnected(String info) {
        // Stamps activity, posts what=1 with the info text if a handler is set, then stops the
        // muted playback.
        lastActivityTime = System.currentTimeMillis();
        if (uiHandler != null) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = info;
            uiHandler.sendMessage(msg);
        }
        stopSilentPlayback();
    }

    /**
     * 通讯断开回调
     */
    @Override
    public void CommDisConnected(int status, String info) {
        // Posts only what=2 and stamps activity; it neither stops playback nor clears
        // connectAddress.
        lastActivityTime = System.currentTimeMillis();
        if (uiHandler != null) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = info;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * 调用回复
     */
    @Override
    public byte[] RecvNotify(byte[] bytes) {
        // If decoding throws, json stays empty, handleRequest finds no function, and the status -9
        // reply is returned.
        lastActivityTime = System.currentTimeMillis();
        String json = "";
        try {
            json = new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The returned bytes, ending in a zero byte, go straight back to the link as the reply.
        return handleRequest(json);
    }
}
