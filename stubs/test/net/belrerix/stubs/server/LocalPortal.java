// Stand-in for the self-service portal: serves one small page (any path) that drives the app's belrerixSelfService bridge.
package net.belrerix.stubs.server;

import java.nio.charset.StandardCharsets;

/** The page answers each bridge call and each asynchronous result through cb(json); clickBackBtn is what Back calls. */
public final class LocalPortal extends LocalServer {

    static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>self-service</title><script>\n"
            + "var bridge = window.belrerixSelfService;\n"
            + "function cb(json, extra) { document.getElementById('out').textContent = json + (extra ? ' ' + extra : ''); }\n"
            + "function clickBackBtn() { cb(bridge.canGoBack(false)); }\n"
            + "function call(name) { var args = [].slice.call(arguments, 1); var r = bridge[name].apply(bridge, args); if (r) cb(r); }\n"
            + "</script></head><body onload=\"call('getClientVersion')\">\n"
            + "<button onclick=\"call('getDeviceInfoArray', [52])\">devices</button>\n"
            + "<button onclick=\"call('genP10', prompt('id'), '52', 'CN=Self Service,C=CN', 2048, 2)\">P10</button>\n"
            + "<button onclick=\"call('installCert', prompt('id'), '52', 0, prompt('cert'), '', '')\">install</button>\n"
            + "<button onclick=\"call('signInfo', prompt('id'), '52', btoa('data'))\">sign</button>\n"
            + "<button onclick=\"call('scanQRCode', 'cb')\">scan</button>\n"
            + "<button onclick=\"call('callWxAppPay', prompt('pay params'), 'cb')\">pay</button>\n"
            + "<button onclick=\"call('getLiveDetectPicture', 'cb')\">liveness</button>\n"
            + "<pre id=\"out\"></pre></body></html>\n";

    public LocalPortal() throws Exception {
        super("text/html; charset=utf-8");
    }

    @Override
    byte[] answer(byte[] request) {
        return PAGE.getBytes(StandardCharsets.UTF_8);
    }

    /** The portal's start page, to hand to WebViewActivity as its self_service extra. */
    public String page() {
        return url() + "um/index.html";
    }
}
