/*
 * Exposes this device type through SupportiveDevice. Each getAllDevices call builds, initialises
 * and connects one new GM3000OtgDevice and returns it as a one-element list. The major and minor
 * constructor arguments are not stored.
 */
package net.belrerix.pki.longmaigm3000.otg;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.SupportiveDevice;
import net.belrerix.pki.PkiException;

public class GM3000OtgDeviceFactory extends SupportiveDevice {
    private Context m_ctx = null;

    public GM3000OtgDeviceFactory(Context ctx, int major, int minor) {
        m_ctx = ctx;
    }

    @Override
    public synchronized List<GeneralDevice> getAllDevices() throws PkiException {
        List<GeneralDevice> result = new ArrayList<GeneralDevice>();
        GM3000OtgDevice t = new GM3000OtgDevice(m_ctx);
        t.updateDeviceInfo();
        result.add(t);
        return result;
    }

}
