/*
 * Lazily creates one process-wide HandlerThread and posts delayed work onto its looper, so all
 * task callbacks run one after another on that thread.
 */
package net.belrerix.netcafingerprintauth.auth.soter.task;

import android.os.Handler;
import android.os.HandlerThread;

class BackgroundHandler {
    private Handler handler = null;
    /**
     * volatile is needed for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private static volatile BackgroundHandler instance = null;

    private BackgroundHandler() {
        HandlerThread handlerThread=new HandlerThread("DemoHandlerThreadName");
        handlerThread.start();
        handler=new Handler(handlerThread.getLooper());
    }

    static BackgroundHandler getInstance() {
        if(instance==null) {
            synchronized (BackgroundHandler.class) {
                if(instance==null) {
                    instance=new BackgroundHandler();
                }
            }
        }
        return instance;
    }

    void postDelayed(Runnable runnable, long delay) {
        synchronized (BackgroundHandler.class) {
            handler.postDelayed(runnable, delay);
        }
    }
}
