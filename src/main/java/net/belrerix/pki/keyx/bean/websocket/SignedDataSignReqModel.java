/*
 * Names BaseReqModel<SignedDataSignReq> as a concrete class, adding no fields or methods.
 */
package net.belrerix.pki.keyx.bean.websocket;

import net.belrerix.pki.keyx.bean.websocket.inner.BaseReqModel;
import net.belrerix.pki.keyx.bean.websocket.inner.SignedDataSignReq;

public class SignedDataSignReqModel extends BaseReqModel<SignedDataSignReq> {
}
