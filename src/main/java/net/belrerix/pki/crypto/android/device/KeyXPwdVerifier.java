/*
 * Verifies a device password using the password fixed at construction, ignoring the password
 * argument passed to verifyPassword.
 */
package net.belrerix.pki.crypto.android.device;

import android.text.TextUtils;

import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.crypto.android.util.LogUtil2;

/**
 * 使用从外部传入的口令验证设备
 */

public class KeyXPwdVerifier implements PwdVerifier {
    private String password = null;

    public KeyXPwdVerifier(String password) {
        this.password = password;
    }

    /**
     * Returns 1 only when the stored password is non-empty and device.verifyPwd accepts it for the
     * given usage. An empty or null stored password, a rejection, or any exception gives 0.
     */
    @Override
    public int verifyPassword(GeneralDevice device, int usage, String password) {
        try {
            String pwd = this.password;
            if (TextUtils.isEmpty(pwd)) {
                return 0;
            }

            if (device.verifyPwd(usage, pwd)) {
                return 1;
            } else {
                return 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logThrowable("KeyXVerifyPwd", e);
            return 0; // 1表示验证成功，返回0表示验证未通过
        }
    }

    @Override
    public String getPassword() {
        return this.password;
    }
}
