/*
 * Registration request body holding an int type and a signed SignDataPram like LoginRequest, plus
 * two KeyParam entries, authkey and ask. Unlike LoginRequest it has no constructor that takes
 * values, so every field is set through setters and unset ones stay null or 0.
 */
package net.belrerix.netcafingerprintauth.bean.register;

import net.belrerix.netcafingerprintauth.bean.SignDataPram;

public class RegisterRequest {

    private int type;
    private SignDataPram data;
    private KeyParam authkey;
    private KeyParam ask;

    public KeyParam getAsk() {
        return ask;
    }

    public KeyParam getAuthkey() {
        return authkey;
    }

    public SignDataPram getData() {
        return data;
    }

    public int getType() {
        return type;
    }

    public void setAsk(KeyParam ask) {
        this.ask = ask;
    }

    public void setAuthkey(KeyParam authkey) {
        this.authkey = authkey;
    }

    public void setData(SignDataPram data) {
        this.data = data;
    }

    public void setType(int type) {
        this.type = type;
    }
}
