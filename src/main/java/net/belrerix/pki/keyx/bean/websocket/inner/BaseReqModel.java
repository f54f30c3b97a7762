package net.belrerix.pki.keyx.bean.websocket.inner;

/**
 * Generic request envelope {id, function, params}. params takes the type each subclass binds to T.
 */
public class BaseReqModel<T> {
    int id;
    String function;
    T params;

    public int getId() {
        return id;
    }

    public String getFunction() {
        return function;
    }

    public T getParams() {
        return params;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public void setParams(T params) {
        this.params = params;
    }
}
