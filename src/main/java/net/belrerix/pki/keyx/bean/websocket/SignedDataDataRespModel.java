/*
 * Names BaseRespModel<DataBlock> as a concrete class with no members of its own.
 */
package net.belrerix.pki.keyx.bean.websocket;

import net.belrerix.pki.keyx.bean.websocket.inner.BaseRespModel;
import net.belrerix.pki.keyx.bean.websocket.inner.DataBlock;

public class SignedDataDataRespModel extends BaseRespModel<DataBlock> {
}
