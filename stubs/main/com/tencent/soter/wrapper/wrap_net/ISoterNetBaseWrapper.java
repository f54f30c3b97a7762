// Stand-in for Tencent SOTER (not served): SOTER is unavailable here, so the app takes its own platform-fingerprint path.
package com.tencent.soter.wrapper.wrap_net;

public interface ISoterNetBaseWrapper<W, T> {
    void setRequest(W requestDataModel);

    void execute();

    void setCallback(ISoterNetCallback<T> callback);
}
