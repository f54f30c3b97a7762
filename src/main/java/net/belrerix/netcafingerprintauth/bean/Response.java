/*
 * Wrapper holding a single ResponseResult, exposed through a plain getter and setter pair.
 */
package net.belrerix.netcafingerprintauth.bean;

public class Response {

    private ResponseResult responseResult;

    public ResponseResult getResponseResult() {
        return responseResult;
    }

    public void setResponseResult(ResponseResult responseResult) {
        this.responseResult = responseResult;
    }

}
