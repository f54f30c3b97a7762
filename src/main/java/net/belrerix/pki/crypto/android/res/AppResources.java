/*
 * Re-exports generated resource ids as constants grouped by kind: layouts, view ids, a style and
 * strings. Each is copied from the R field of the same name when the class initializes. Dialog and
 * adapter code refer to these constants. A constant here compiles only if the matching R field
 * exists, so a new resource needs both the resource and its constant.
 */
package net.belrerix.pki.crypto.android.res;

import net.belrerix.pki.crypto.service.R;

/**
 * The resources of the crypto.android dialogs and adapter, read through this class instead of R.
 */
public final class AppResources {

    /**
     * The constructor is private so no instance can be created; callers use the nested constants.
     */
    private AppResources() {
    }

    public static final class Layout {
        public static final int interface_select_cert_dialog = R.layout.interface_select_cert_dialog;
        public static final int interface_select_cert_item = R.layout.interface_select_cert_item;
        public static final int interface_input_dialog_layout = R.layout.interface_input_dialog_layout;
    }

    public static final class Id {
        /**
         * A view id resolves only within a layout that defines it; findViewById returns null when
         * the inflated view lacks the id.
         */
        public static final int select_cert_listview = R.id.select_cert_listview;
        public static final int btn_interface_dialog_cancel = R.id.btn_interface_dialog_cancel;
        public static final int select_cert_list_item_cert_name = R.id.select_cert_list_item_cert_name;
        public static final int select_cert_list_item_cert_endtime = R.id.select_cert_list_item_cert_endtime;
        public static final int select_cert_list_item_cert_type = R.id.select_cert_list_item_cert_type;
        public static final int input_dialog_tips = R.id.input_dialog_tips;
        public static final int input_dialog_password = R.id.input_dialog_password;
        public static final int input_dialog_remain_times = R.id.input_dialog_remain_times;
        public static final int input_dialog_ok = R.id.input_dialog_ok;
        public static final int input_dialog_cancel = R.id.input_dialog_cancel;
    }

    public static final class StyleRes {
        public static final int belrerix_passwordDialog = R.style.belrerix_passwordDialog;
    }

    public static final class StringRes {
        public static final int interface_input_password = R.string.interface_input_password;
        /** One %s: the certificate's subject common name. */
        public static final int interface_input_key_password = R.string.interface_input_key_password;
    }
}
