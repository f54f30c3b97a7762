/*
 * Builds, shows and later dismisses a loading dialog that cannot be cancelled, sits in the centre
 * of the screen and has a progress bar that spins without stopping. showLoadingDialog inflates the
 * layout and sets the message text. It then shows the dialog and only after that starts the
 * rotation. It returns the Dialog, so the caller can pass it to dismissLoadingDialog when the work
 * ends.
 */
package net.belrerix.loginsdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.belrerix.loginsdk.LoginSdkResources;

public class LoadingDialogHelper {

    /**
     * 显示加载框
     * @param ctx 上下文对象
     * @param msg 提示信息
     * @return 加载框对象
     */
    public static Dialog showLoadingDialog(Context ctx, String msg) {
        View view = LayoutInflater.from(ctx).inflate(LoginSdkResources.Layout.dialog_loading, null);
        LinearLayout layout = view.findViewById(LoginSdkResources.Id.dialog_loading_view);
        TextView tipTextView = view.findViewById(LoginSdkResources.Id.tv_tip);
        tipTextView.setText(msg);

        ProgressBar progressBar = view.findViewById(LoginSdkResources.Id.progress_bar);
        Dialog dialog = new Dialog(ctx, LoginSdkResources.Style.MyDialogStyle);
        // Both cancel flags are false, so neither the back key nor a touch outside closes the
        // dialog. Only a dismiss call removes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Only the inner layout found by id becomes the content, not the whole inflated view, and
        // it is sized to wrap its content.
        dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        // The width and height changes made on lp take effect only once they are written back
        // through setAttributes.
        window.setAttributes(lp);
        window.setWindowAnimations(LoginSdkResources.Style.PopWindowAnimStyle);
        dialog.show();

        AnimationSet animationSet = new AnimationSet(false);
        // Pivots at half the view's own width and height, so the bar spins around its centre, one
        // full turn every 1500 ms.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF,
                0.5f,Animation.RELATIVE_TO_SELF,0.5f);

        rotateAnimation.setDuration(1500);
        // -1 is Animation.INFINITE, so the spin keeps going until the view goes away with the
        // dialog.
        rotateAnimation.setRepeatCount(-1);
        rotateAnimation.setRepeatMode(Animation.RESTART);//动画结束后从头播放
        rotateAnimation.setInterpolator(new LinearInterpolator());
        animationSet.addAnimation(rotateAnimation);
        progressBar.startAnimation(animationSet);

        return dialog;
    }

    /**
     * 取消或隐藏加载中弹出对话框
     * @param dialog 加载框对象
     */
    public static void dismissLoadingDialog(Dialog dialog) {
        // Accepts null or an already hidden dialog and then does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
