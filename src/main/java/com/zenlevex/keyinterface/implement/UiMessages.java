/*
 * Maps a UI callback type to the Chinese prompt shown to the user. Both PIN types embed the
 * current retry count from IKeyInterfaceImp.
 */
package com.zenlevex.keyinterface.implement;

import com.zenlevex.keyinterface.FTCallback;

public class UiMessages {
    public static String getMessage(FTCallback.UICallbackType type) {
        // This press-the-key prompt is the default for every type not listed in the switch.
        String message = "请在UKey上按键...";

        switch (type) {
            case FTF_USER_VERIFY_PIN:
                // The count is read on each call, so with 3 retries left the %d becomes 3.
                message = String.format("密码剩余%d次，请在UKey上按键确认", IKeyInterfaceImp.getRetryPinTimes());
                break;
            case FTF_USER_CHANGE_PIN:
                message = String.format("修改密码（您还有%d次重试机会），请按键确认...", IKeyInterfaceImp.getRetryPinTimes());
                break;
            case FTF_CHECK_SIGN:
                message = "请核对UKey屏幕上显示的内容是否正确，如确认请按“OK”键，否则按“C”键取消";
                break;
            case FTF_CLOSE_WINDOW:
                message = "您可以关闭提示窗口或者对话框了!";
                break;
        }
        return message;
    }
}
