/*
 * Callback interface that receives a single FTUserErrCode through onErrorCode.
 */
package com.zenlevex.keyinterface.implement;

import com.zenlevex.keyinterface.FTUserErrCode;

public interface ErrCodeListener {
    void onErrorCode(FTUserErrCode errorCode);
}
