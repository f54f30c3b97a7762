/*
 * Static wrappers over startActivity, startService and stopService. None of them catches
 * ActivityNotFoundException; it reaches the caller when no app handles the intent.
 */
package net.belrerix.pki.keyx.error;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts other apps and pages, the home screen and the float ball.
 */
public class IntentLauncher {

    public static void launch(Context context, String url) {
        launch(context, url, 0);
    }

    public static void launch(Context context, String url, int flags) {
        // The app that handles ACTION_VIEW for the URL's scheme opens it; passing flags 0 adds
        // none.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags));
    }

    /**
     * Throws ActivityNotFoundException when the app is not installed.
     */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage gives null for a package with no launcher entry. This is
        // turned into the same exception startActivity would throw.
        if (intent == null) {
            throw new ActivityNotFoundException(packageName);
        }
        context.startActivity(intent);
    }

    public static void backToHome(Activity activity) {
        // Starting the home category moves this app to the background; NEW_TASK is needed because
        // the home screen has its own task.
        activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void startFloatBall(Context context) {
        // Starting the service again while it runs does not call onCreate again, so only one ball
        // is added.
        context.startService(new Intent(context, FloatBallService.class));
    }

    public static void stopFloatBall(Context context) {
        context.stopService(new Intent(context, FloatBallService.class));
    }
}
