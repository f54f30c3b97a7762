/*
 * Request envelope that binds BaseReqModel's type parameter to String and adds no members.
 */
package net.belrerix.pki.keyx.bean.websocket;

import net.belrerix.pki.keyx.bean.websocket.inner.BaseReqModel;

public class EmptyReqModel extends BaseReqModel<String> {
}
