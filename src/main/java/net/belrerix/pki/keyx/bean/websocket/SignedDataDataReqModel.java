/*
 * Names BaseReqModel<DataBlock> as a concrete class with no members of its own.
 */
package net.belrerix.pki.keyx.bean.websocket;

import net.belrerix.pki.keyx.bean.websocket.inner.BaseReqModel;
import net.belrerix.pki.keyx.bean.websocket.inner.DataBlock;

public class SignedDataDataReqModel extends BaseReqModel<DataBlock> {
}
