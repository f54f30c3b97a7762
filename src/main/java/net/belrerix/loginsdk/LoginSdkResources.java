package net.belrerix.loginsdk;

import net.belrerix.pki.crypto.service.R;

/**
 * The resources of the login SDK, read through this class instead of R. The SDK's own screen
 * layout is login_sdk_main, apart from the app's activity_main.
 */
public final class LoginSdkResources {

    private LoginSdkResources() {
    }

    public static final class Layout {
        public static final int activity_main = R.layout.login_sdk_main;
        public static final int dialog_loading = R.layout.dialog_loading;
    }

    public static final class Id {
        public static final int dialog_loading_view = R.id.dialog_loading_view;
        public static final int tv_tip = R.id.tv_tip;
        public static final int progress_bar = R.id.progress_bar;
    }

    public static final class Style {
        public static final int MyDialogStyle = R.style.MyDialogStyle;
        public static final int PopWindowAnimStyle = R.style.PopWindowAnimStyle;
    }
}
