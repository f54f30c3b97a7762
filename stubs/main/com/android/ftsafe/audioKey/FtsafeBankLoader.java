// Stand-in for the loader of the FeiTian key SDK jar (ftkey_api.jar): it hands out the FTInterface stand-in over the in-memory software token.
package com.android.ftsafe.audioKey;

import android.content.Context;

import com.ft.keyinterface.FTInterface;

import net.belrerix.stubs.ftkey.SoftFTInterface;

/**
 * The real loader opens the vendor jar at jarPath and returns its FTInterface; the jar cannot be
 * had, so this returns the software implementation instead, whatever the path.
 */
public final class FtsafeBankLoader {
    private FtsafeBankLoader() {
    }

    public static FTInterface a(Context context, String jarPath) {
        return new SoftFTInterface();
    }
}
