/*
 * Response envelope that binds BaseRespModel's params type to String and adds no members.
 */
package net.belrerix.pki.keyx.bean.websocket;

import net.belrerix.pki.keyx.bean.websocket.inner.BaseRespModel;

public class EmptyRespModel extends BaseRespModel<String> {
}
