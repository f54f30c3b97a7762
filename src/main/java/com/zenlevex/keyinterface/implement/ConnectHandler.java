/*
 * A main-looper handler that the key manager receives in onPreExecute, used to decode state
 * messages for one KeyConnectTask. It acts only on messages whose what is 2. arg2 carries the link
 * state, and in the idle state arg1 tells whether the link dropped or should be retried. A
 * connected state cancels the pending timeout and starts the phone-name exchange.
 */
package com.zenlevex.keyinterface.implement;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlevex.keyinterface.FTUserErrCode;
import com.zenlevex.util.Logger;

class ConnectHandler extends Handler {
    final KeyConnectTask task;

    ConnectHandler(KeyConnectTask task, Looper looper) {
        super(looper);
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                switch (msg.arg2) {
                    case 0://STATE_IDLE
                        Logger.logVerbose(task.logTag, "收到STATE_IDLE消息。。。");
                        switch (msg.arg1) {
                            case 9://断开连接
                                Logger.logVerbose(task.logTag, "收到断开的消息。。。");
                                if (task.listener != null)
                                {
                                    // A disconnect that arrives after the shared state is already
                                    // false is dropped: it reports nothing and leaves both
                                    // connecting flags as they were.
                                    if (!IKeyInterfaceImp.getBtConnectState()) return;//已经断开，不需要再断开

                                    task.listener.onErrorCode(FTUserErrCode.FT_BT_DISCONNECT);
                                }
                                Logger.logVerbose("ConnectKeyAsync", "STATE_IDLE");
                                // Clears the static flag read by isConnecting() as well as the
                                // manager's own flag.
                                KeyConnectTask.connecting = false;
                                task.keyManager.connecting = false;
                                break;
                            case 10://重连
                                task.keyManager.reconnect();
                                break;
                        }
                        break;
                    case 3://蓝牙状态已经连接
                        Logger.logVerbose(task.logTag, "连接成功，发送手机名字。。。");
                        task.keyManager.connecting = false;
                        // Both this handler and the timeout run on the main looper, so removing
                        // the timeout here stops TimeoutRunnable from disconnecting during the
                        // name exchange.
                        task.handler.removeCallbacks(task.timeoutRunnable);//移除连接超时
                        task.sendDeviceName();//发送手机名字
                        KeyConnectTask.connecting = false;
                        break;
                }
                break;
        }
    }
}
