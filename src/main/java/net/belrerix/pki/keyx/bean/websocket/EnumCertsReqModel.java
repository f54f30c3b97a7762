/*
 * Names BaseReqModel<EnumCertsReq> as a concrete class with no members of its own.
 */
package net.belrerix.pki.keyx.bean.websocket;

import net.belrerix.pki.keyx.bean.websocket.inner.BaseReqModel;
import net.belrerix.pki.keyx.bean.websocket.inner.EnumCertsReq;

public class EnumCertsReqModel extends BaseReqModel<EnumCertsReq> {
}
