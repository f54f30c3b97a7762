/*
 * Shows a bottom-anchored dialog that reports fingerprint authentication progress, driven by
 * status codes posted to its main-thread handler. The dialog and its text views are created in
 * onCreateDialog, so messages must only arrive after the dialog is built. The authenticated flag
 * is set on success and reset when the dialog shows or a ready code arrives. It decides whether
 * cancelling, an error code or the cancel text asks the host BelrerixPWDActivity to cancel
 * authentication. On success the onAuthDone callback runs before the dialog is dismissed.
 */
package com.pelveno.util1

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import belrerix.secure.BelrerixPWDActivity
import belrerix.secure.R

class FPAuthFragment : DialogFragment() {
    private var onAuthDone: Runnable? = null
    private lateinit var messageView: TextView
    private var param1: String? = null
    private var param2: String? = null
    private lateinit var cancelView: TextView
    private lateinit var titleView: TextView
    private val cache: java.util.HashMap<Any, Any>? = null
    private val tag: String = FPAuthFragment::class.java.getName()
    private lateinit var dialog: Dialog
    /**
     * True only after a success code. While it is true, the cancel paths skip
     * BelrerixPWDActivity.cancelAuth, so a finished authentication is not cancelled.
     */
    private var authenticated: Boolean = false
    private var listener: FPAuthCallback? = null
    /**
     * Runs on the main looper so handleMessage can update the views. It writes messageView, so a
     * message posted before onCreateDialog assigns that view throws
     * UninitializedPropertyAccessException.
     */
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        public override fun handleMessage(msg: Message) {
            Log.d(this@FPAuthFragment.javaClass.getName(), "Message coming " + msg.what)
            super.handleMessage(msg)
            // Literal codes are tested before the AuthStatus codes, so if an AuthStatus code ever
            // shared one of these values, the literal branch's text would be shown instead.
            if (msg.what == 0) {
                messageView.setText("已录成功")
            } else if (msg.what == 7) {
                messageView.setText("认证模块被锁定")
            } else if (msg.what == 3) {
                messageView.setText("指纹被异物遮挡")
            } else if (msg.what == 5) {
                messageView.setText("太快了,未能验证指纹")
            } else if (msg.what == 4) {
                messageView.setText("太慢了,未能验证指纹")
            } else if (msg.what == 8) {
                messageView.setText("设备故障")
            } else if (msg.what == 10) {
                messageView.setText("用户取消")
            } else if (msg.what == AuthStatus.AuthCodes.ready()) {
                // Restores the default color that showTimeout may have changed to red. It also
                // clears authenticated, so a new attempt can be cancelled again.
                messageView.setTextColor(Color.DKGRAY)
                authenticated = false
                messageView.setText("请把手指放到指纹按板上")
            } else if (msg.what == AuthStatus.AuthCodes.failed()) {
                messageView.setText("验证失败，请重新验证")
            } else if (msg.what == AuthStatus.AuthCodes.error()) {
                messageView.setText("验证错误")
                // The host activity must be a BelrerixPWDActivity or the cast throws; the same
                // holds in onCancel and in the cancel text's click handler.
                if (!authenticated && getActivity() != null) (getActivity() as BelrerixPWDActivity?)!!.cancelAuth()
            } else if (msg.what == AuthStatus.AuthCodes.success()) {
                messageView.setText("验证成功")
                authenticated = true
                // The callback runs before dismiss, so it runs while the dialog is still showing.
                if (onAuthDone != null) {
                    onAuthDone!!.run()
                }
                dialog.dismiss()
            }
        }
    }

    fun setOnAuthDone(onAuthDone: Runnable) {
        this.onAuthDone = onAuthDone
    }

    fun consumeKey(keyCode: Int, event: KeyEvent?): Boolean {
        // Always reports the key as not handled.
        return false
    }

    fun showTimeout() {
        // Skips the update while the fragment is not visible, for example before the dialog has
        // been shown.
        if (!isVisible()) return
        messageView.setText("验证超时")
        messageView.setTextColor(Color.rgb(162, 32, 65))
    }

    fun clearCache() {
        if (cache != null) cache.clear()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        Log.d(FPAuthFragment::class.java.getName(), "On cancel")
        if (!authenticated && getActivity() != null) (getActivity() as BelrerixPWDActivity?)!!.cancelAuth()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getArguments() != null) {
            param1 = getArguments().getString(StringConstants.getString(StringConstants.StringKey.PARAM1))
            param2 = getArguments().getString(StringConstants.getString(StringConstants.StringKey.PARAM2))
        }
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d("javaClass", "onCreateDialog")
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setCancelable(false)
        val viewFromXML: View = activity.getLayoutInflater().inflate(R.layout.fragment_fpauth, null)
        builder.setView(viewFromXML)
        dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface?) {
                // Each new showing starts unauthenticated, so a reused fragment does not carry an
                // earlier success into the cancel checks.
                authenticated = false
            }
        })
        messageView = viewFromXML.findViewById<View>(R.id.txt_fpDest) as TextView
        titleView = viewFromXML.findViewById<View>(R.id.txt_title) as TextView
        cancelView = viewFromXML.findViewById<View>(R.id.tv_fpauth_cancle) as TextView
        cancelView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancels authentication first unless it already succeeded, then closes the dialog
                // through the fragment's own dialog reference.
                if (!authenticated && getActivity() != null) (getActivity() as BelrerixPWDActivity?)!!.cancelAuth()
                this@FPAuthFragment.getDialog().dismiss()
            }
        })
        // Placeholder text until the handler receives its first status code.
        messageView.setText("请稍候...")
        return dialog
    }

    public override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    public override fun onStart() {
        super.onStart()
        var dialog = getDialog()
        val window = dialog.getWindow()!!
        // The transparent window background leaves only the inflated layout's own background
        // visible. The following attributes pin the dialog to the bottom edge at full width and
        // content height.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)

        val params = window.attributes
        params.gravity = Gravity.BOTTOM
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.horizontalMargin = 10f

        window.attributes = params
    }

    interface FPAuthCallback
}
