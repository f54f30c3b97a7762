// Stand-in for the SenseTime liveness result holder (not served): there is never a picture.
package com.sensetime.liveness.silent;

import android.app.Activity;
import android.content.Context;

public class SilentLivenessImageHolder {

    public static String getFaceImageJpgB64() {
        return null;
    }

    public static String getResultCodeMsg(Context context, int resultCode) {
        return resultCode == Activity.RESULT_CANCELED ? "活体检测已取消" : "活体检测失败: " + resultCode;
    }

    public static void clearData() {
    }
}
