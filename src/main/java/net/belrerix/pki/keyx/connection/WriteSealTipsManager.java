/*
 * Keeps one shared set of sign server ids whose response params parsed with s equal to 1, plus a
 * flag that is raised when checkTip meets one of those ids. recordTipState fills the set and
 * checkTip raises the flag. Callers read the flag with isTipRequired and clear it with resetTip.
 * Nothing here ever clears the set.
 */
package net.belrerix.pki.keyx.connection;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Set;

import net.belrerix.pki.keyx.bean.writesealtips.WriteSealTipsModel;
import net.belrerix.pki.keyx.error.AppLog;

public class WriteSealTipsManager {

    private static WriteSealTipsManager sInstance;
    private Set<Integer> tipIds = new HashSet<>();

    private WriteSealTipsManager(){}

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static WriteSealTipsManager getInstance() {
        if (sInstance == null) {
            sInstance = new WriteSealTipsManager();
        }
        return sInstance;
    }

    /**
     * Empty or null params are ignored. Parse errors are logged, and any flag other than 1 also
     * leaves the set unchanged.
     */
    public void recordTipState(int signServerId, String respParamsStr) {
        if (TextUtils.isEmpty(respParamsStr)) {
            return;
        }
        try {
            WriteSealTipsModel params = JSON.parseObject(respParamsStr, WriteSealTipsModel.class);
            int flag = params.getS();

            if (flag == 1) {
                tipIds.add(signServerId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable("WriteSealTipsMgr", e);
        }
    }

    /**
     * Once set, it stays true across any number of checks until resetTip.
     */
    private boolean tipRequired = false;

    public void checkTip(int signServerId) {
        if (tipIds.contains(signServerId)) {
            tipRequired = true;
        }
    }

    /**
     * A non-numeric id is logged and leaves the flag unchanged.
     */
    public void checkTip(String signServerId) {
        try {
            int id = Integer.parseInt(signServerId);
            checkTip(id);
        } catch (Exception e) {
            AppLog.logThrowable("WriteSealTipsMgr", e);
        }
    }

    /**
     * Catches only NumberFormatException from the id; the int overload handles failures in parsing
     * the params.
     */
    public void recordTipState(String signServerId, String respParamsStr) {
        try {
            int id = Integer.parseInt(signServerId);
            recordTipState(id, respParamsStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            AppLog.logThrowable("WriteSealTipsMgr", e);
        }
    }

    public boolean isTipRequired() {
        return tipRequired;
    }

    public void resetTip() {
        this.tipRequired = false;
    }
}
