/*
 * Names BaseRespModel<EnumCertsResp> as a concrete class with no members of its own.
 */
package net.belrerix.pki.keyx.bean.websocket;

import net.belrerix.pki.keyx.bean.websocket.inner.BaseRespModel;
import net.belrerix.pki.keyx.bean.websocket.inner.EnumCertsResp;

public class EnumCertsRespModel extends BaseRespModel<EnumCertsResp> {
}
