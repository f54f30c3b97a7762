/*
 * Base for the SOTER hooks: execute builds a JSON result locally and delivers it to handleResponse
 * about 100 ms later on the shared background thread.
 */
package net.belrerix.netcafingerprintauth.auth.soter.task;

import org.json.JSONObject;

abstract class AsyncJsonTask {

    private JSONObject resultJson = null;

    public void execute() {
        resultJson = null != buildJson() ? buildJson() : null;//模拟成功
        BackgroundHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleResponse(resultJson);
            }
        }, 100L);

    }

    abstract JSONObject buildJson();


    abstract void handleResponse(JSONObject response);
}
