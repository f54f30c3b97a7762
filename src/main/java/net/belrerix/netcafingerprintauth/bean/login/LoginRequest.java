/*
 * Login request body pairing an int type with the signed SignDataPram; the constructor sets both,
 * and the setters let either be replaced afterwards.
 */
package net.belrerix.netcafingerprintauth.bean.login;

import net.belrerix.netcafingerprintauth.bean.SignDataPram;

public class LoginRequest {

    private int type;
    private SignDataPram data;



    public LoginRequest(int type, SignDataPram data) {
        this.type = type;
        this.data = data;
    }

    public SignDataPram getData() {
        return data;
    }


    public int getType() {
        return type;
    }


    public void setData(SignDataPram data) {
        this.data = data;
    }


    public void setType(int type) {
        this.type = type;
    }
}
