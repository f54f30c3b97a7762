// Stand-in for the HaiTai Bluetooth key SDK interface, which can't be had: see HTkeyTool.
package com.bradevel.wzt.api;

import android.content.Context;

/** The link to a HaiTai Bluetooth key: APDUs go as upper-case hex text, replies come back the same way. */
public interface HT_KeyInterface {
    /** 0 once connected to the key at that MAC address, else an error code. */
    int connect(String mac, Context ctx);

    /** The reply (data and status word) to one command APDU, or null without a connection. */
    String Transmit(String hexApdu);

    void disConnect();
}
