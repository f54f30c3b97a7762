/*
 * Puts the app icon as a button over other apps, at the end edge and vertically centred, while the
 * service runs. Tapping it starts this app's launch activity. onCreate adds the view to the window
 * manager and keeps it in ball; onDestroy removes it. ball is the only state the two share.
 */
package net.belrerix.pki.keyx.error;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The float ball: a button over other apps that brings this app to the front. It needs the
 * overlay permission; without it the service stops at once.
 */
public class FloatBallService extends Service {
    private View ball;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The overlay permission is checked at runtime only from Android 6.0 on. Stopping here
        // leaves ball null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        ImageView view = new ImageView(this);
        view.setImageResource(android.R.drawable.sym_def_app_icon);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A service has no task of its own, so the activity must start in a new one.
                startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(view, params);
        ball = view;
    }

    @Override
    public void onDestroy() {
        // ball is null when onCreate stopped early, so removeView is only called for a view that
        // was added.
        if (ball != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(ball);
            ball = null;
        }
        super.onDestroy();
    }
}
