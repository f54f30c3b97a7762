/*
 * Hosts the PDF signing screen: a viewer fragment, plus a menu fragment in a right-hand drawer
 * that only the title's right-hand text can open, because swiping is locked. As the
 * PdfAreaCallback it relays between the two fragments. Area lists go to the menu, and show, sign
 * and verify requests go to the viewer, each closing the drawer. A guide popup appears 200 ms
 * after creation below the title bar when the setting store allows it, and onDestroy removes both
 * the popup and any pending post.
 */
package net.belrerix.pki.keyx.activitys;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.bean.PDFAreaModel;
import net.belrerix.pki.keyx.fragments.PDFMenuFragment;
import net.belrerix.pki.keyx.fragments.PDFViewFragment;
import net.belrerix.pki.keyx.fragments.PdfAreaCallback;
import net.belrerix.pki.keyx.prefs.SettingStore;

public class PdfActivity extends BaseActivity implements View.OnClickListener, PdfAreaCallback {


    PDFMenuFragment menuFragment;
    PDFViewFragment viewFragment;

    private TextView titleCenterText;
    private TextView titleRightText;
    private TextView titleLeftText;

    private DrawerLayout drawerLayout;

    private PopupWindow guidPopup;
    private final Handler guideHandler = new Handler();
    private Context context;

    private void initListeners() {
        titleRightText.setOnClickListener(this);
    }


    private void initRightTitle() {
        titleRightText.setText(R.string.pdf_area_to_sign);
        titleRightText.setTag(Boolean.FALSE);
    }

    /**
     * Does nothing unless the store's consumeFirstInPdfSign returns true. The popup is built once
     * and reused.
     */
    private void showGuide() {
        SettingStore store = new SettingStore(context);
        if (store.consumeFirstInPdfSign()) {
            View anchor = this.findViewById(R.id.layout_title);
            View popUpView = LayoutInflater.from(this).inflate(R.layout.popup_pdf_guid, null, false); // 引入窗口配置文件
            // 创建PopupWindow对象
            if (guidPopup == null) {
                guidPopup = new PopupWindow(popUpView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, true);
                guidPopup.setTouchable(true);
                // Any touch dismisses the guide; returning false lets the touch continue to the
                // popup as usual.
                guidPopup.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        guidPopup.dismiss();
                        return false;
                    }
                });
            }

            // Before Android N the popup drops down from the title bar. From N on it is placed at
            // screen coordinates x 0 and y = title top + title height; for example, a top of 72
            // and a height of 144 give y 216.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                guidPopup.showAsDropDown(anchor);
            } else {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                int centerX = location[0];
                int bottom = location[1];
                guidPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, bottom + anchor.getHeight());
            }
        }
    }

    private void initViews() {
        titleCenterText = findViewById(R.id.tv_title_center_text);
        titleLeftText = findViewById(R.id.tv_title_left_text);
        titleRightText = findViewById(R.id.tv_title_right_text);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Locking closed stops swipe gestures, but openDrawer in onClick can still open the
        // drawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Both fragments come from the layout, so activity_pdf_viewer must declare them; otherwise
        // these fields are null and the callbacks below throw.
        menuFragment = (PDFMenuFragment) getSupportFragmentManager().findFragmentById(R.id.frm_pdf_menu);
        viewFragment = (PDFViewFragment) getSupportFragmentManager().findFragmentById(R.id.frm_pdf_view);
    }

    @Override
    public void setAreas(List<PDFAreaModel> models) {
        menuFragment.setModels(models);
    }

    @Override
    public void showArea(PDFAreaModel model) {
        viewFragment.showArea(model);
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    @Override
    public void signArea(PDFAreaModel model) {
        viewFragment.signArea(model);
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    @Override
    public void verifyPdf() {
        viewFragment.verifyPdf();
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }


    @Override
    public void onClick(View v) {
        // Toggles the right drawer; clicks from any other view are ignored.
        if (titleRightText == v) {
            if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            } else {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        context = this;

        initViews();
        initRightTitle();
        initListeners();
        // The guide is posted 200 ms later rather than shown here; onDestroy cancels this post if
        // it has not run yet.
        guideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showGuide();
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the delayed guide post and dismisses a popup still on screen before the activity
        // goes away.
        guideHandler.removeCallbacksAndMessages(null);
        if (guidPopup != null) {
            guidPopup.dismiss();
            guidPopup = null;
        }
    }


}
