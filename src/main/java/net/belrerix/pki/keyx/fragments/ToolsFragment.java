/*
 * Tools screen that lists six tools in a two-column grid and opens the matching screen on tap.
 * onCreateView sets up the RecyclerView, fills toolList and the adapter, then makes this fragment
 * the item listener, and onItemClick maps the tapped position back through toolList to a tool id.
 * QR and PDF screens are started for a result: onActivityResult hands a scanned code to
 * QrcodeParser together with the host's BackupCallback, or opens the chosen PDF in PdfActivity.
 * The mobile key tile's icon follows the shared static connection and is refreshed on load and on
 * every resume.
 */
package net.belrerix.pki.keyx.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.adapter.OnItemClickListener;
import net.belrerix.pki.keyx.adapter.ToolsAdapter;
import net.belrerix.pki.keyx.activitys.FileListActivity;
import net.belrerix.pki.keyx.activitys.MobileKeyActivity;
import net.belrerix.pki.keyx.activitys.MobileKeyBleModeActivity;
import net.belrerix.pki.keyx.activitys.MobileKeyNetActivity;
import net.belrerix.pki.keyx.activitys.PdfActivity;
import net.belrerix.pki.keyx.activitys.PinManageActivity;
import net.belrerix.pki.keyx.activitys.QrCodeActivity;
import net.belrerix.pki.keyx.activitys.WebViewActivity;
import net.belrerix.pki.keyx.activitys.SealViewActivity;
import net.belrerix.pki.keyx.bean.ToolsInfo;
import net.belrerix.pki.keyx.connection.BluetoothConnection;
import net.belrerix.pki.keyx.connection.Connection;
import net.belrerix.pki.keyx.connection.MobileKeyManager;
import net.belrerix.pki.keyx.connection.MobileP2PConnection;
import net.belrerix.pki.keyx.connection.QrcodeParser;

/**
 * @Description: 工具页面Fragment，提供 PDF 签名、二维码扫描、移动密钥、印章查看等功能
 */

public class ToolsFragment extends BaseFragment implements OnItemClickListener {

    RecyclerView toolsView;// 工具页面RecyclerView
    ToolsAdapter toolsAdapter;// 工具页面适配器

    List<ToolsInfo> toolList;// 工具集合
    ToolsInfo mobileKeyTool;// 移动密钥工具

    private BackupCallback callback;// 回调函数

    /**
     * Public and static and never assigned in this class; null counts as no usable connection both
     * for the tile icon and for the mobile key tap.
     */
    public static Connection connection;// 连接对象

    /**
     * These are compile-time constants, which lets onItemClick use them as switch cases; each must
     * stay unique.
     */
    final int pdfToolId = 1; // PDF 签名
    final int qrCodeToolId = 2; // 二维码扫描
    final int sealToolId = 3; // 印章查看
    final int selfServiceToolId = 4; // 工单查询
    final int spareToolId = 5; // 预留
    final int mobileKeyToolId = 6; // 移动密钥
    final int pinManageToolId = 7; // 口令管理

    /**
     * Only what 4 is handled: it redraws the whole grid so the icon set by updateMobileKeyStatus
     * becomes visible. Other codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    if (toolsAdapter != null) {
                        toolsAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tools, null);
        initRecyclerView(view);
        loadTools();
        bindListeners();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, after which onActivityResult passes null to the parser.
        callback = null;
    }

    private void bindListeners() {
        toolsAdapter.setOnItemClickListener(this);
    }

    /**
     * 初始化工具页面 RecyclerView
     */
    private void initRecyclerView(View view) {
        toolsView = view.findViewById(R.id.rv_tools);
        // Two columns; the six tools loaded below fill three rows.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        toolsView.setLayoutManager(layoutManager);
    }

    /**
     * 加载工具对象集合
     */
    private void loadTools() {
        toolList = new ArrayList<>();
        toolList.add(new ToolsInfo(pdfToolId, R.drawable.btn_tool_pdfsign, R.string.tools_pdf_sign, R.string.tools_pdf_sign_desc));
        toolList.add(new ToolsInfo(qrCodeToolId, R.drawable.btn_tool_code, R.string.tools_qrcode_scan, R.string.tools_qrcode_scan_desc));
        toolList.add(new ToolsInfo(sealToolId, R.drawable.btn_tool_sign, R.string.tools_seals_view, R.string.tools_seals_view_desc));
        toolList.add(new ToolsInfo(selfServiceToolId, R.drawable.btn_tool_selfservice, R.string.tools_self_service, R.string.tools_self_service_desc));
        // Kept in a field so updateMobileKeyStatus can change this tile's icon later without
        // searching the list.
        mobileKeyTool = new ToolsInfo(mobileKeyToolId, R.drawable.btn_tool_mobilekey, R.string.tools_mobile_key, R.string.tools_mobile_key_desc);
        toolList.add(mobileKeyTool);

        toolList.add(new ToolsInfo(pinManageToolId, R.drawable.icon_password, R.string.pin_manage_title, R.string.pin_manage_title_desc));

        // toolsView must already be set by initRecyclerView, which onCreateView calls first.
        toolsAdapter = new ToolsAdapter();
        toolsAdapter.addAll(toolList);
        toolsView.setAdapter(toolsAdapter);

        updateMobileKeyStatus();
    }

    /**
     * 更新移动密钥工具状态
     */
    private void updateMobileKeyStatus() {
        // A connected connection gets the animated frame icon; otherwise the static icon is set.
        // Either way a redraw is queued through refreshHandler.
        if (connection != null && connection.isConnected()) {
            // 已建立连接
            mobileKeyTool.setDrawableId(R.drawable.frame_mobile_key);
            mobileKeyTool.setAnimated(true);

        } else {
            mobileKeyTool.setDrawableId(R.drawable.btn_tool_mobilekey);
        }
        refreshHandler.sendEmptyMessage(4);
    }

    private void openSealView() {
        Intent intent = new Intent();
        intent.setClass(getContext(), SealViewActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent();
        // The position is looked up in toolList, so the adapter must show the tools in the same
        // order they were added there.
        ToolsInfo info = toolList.get(position);
        switch (info.getId()) {
            case pdfToolId:// PDF签名
                Intent fileChoose = new Intent();
                // FileListActivity gets a pattern for names ending in pdf; request code 1 brings
                // the picked file back to onActivityResult.
                fileChoose.putExtra("FILE_FILTER", ".*(.pdf)$");
                fileChoose.setClass(getContext(), FileListActivity.class);
                startActivityForResult(fileChoose, 1);
                break;
            case qrCodeToolId:// 二维码扫描
                Intent qrcodeScanIntent = new Intent();
                qrcodeScanIntent.setClass(getContext(), QrCodeActivity.class);
                startActivityForResult(qrcodeScanIntent, 2);
                break;
            case sealToolId:// 印章查看
                openSealView();
                break;
            case selfServiceToolId:// 工单查询
                intent.setClass(getContext(), WebViewActivity.class);
                intent.putExtra("self_service", "https://bpms.ca-portal.example/um/index.html");
                startActivity(intent);
                break;
            case mobileKeyToolId:// 移动密钥
                // A connection counts as usable when it is connected, or when it holds a key that
                // is neither expired nor flagged; its class then selects the P2P, Bluetooth or
                // network screen, and any other class starts nothing.
                if (connection != null
                        && (connection.isConnected()
                        || (connection.hasKey()
                        && !connection.isExpired()
                        && !connection.isFlagged()))) {
                    if (connection instanceof MobileP2PConnection) {
                        intent.setClass(getContext(), MobileKeyActivity.class);
                        startActivity(intent);
                    } else if(connection instanceof BluetoothConnection){
                        intent.setClass(getContext(), MobileKeyBleModeActivity.class);
                        startActivity(intent);
                    } else if (connection instanceof MobileKeyManager) {
                        intent.setClass(getContext(), MobileKeyNetActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // 尚无可用连接时扫描二维码
                    intent.setClass(getContext(), QrCodeActivity.class);
                    // Uses the same request code 2 as the scan tile, so the scanned code also goes
                    // through QrcodeParser.
                    startActivityForResult(intent, 2);
                }
                break;
            case pinManageToolId:// 口令管理
                intent.setClass(getContext(), PinManageActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = new Intent();
        // Cancelled or failed results are dropped here before data is read.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case 2:// 二维码扫描
                String content = data.getStringExtra("qrcode_result");
                QrcodeParser parser = new QrcodeParser(this);
                // callback is null when the host is not a BackupCallback or the fragment has been
                // detached.
                parser.setListener(callback);
                parser.handleQrcode(content);
                break;
            case 1:// PDF签名
                intent.setData(data.getData());
                intent.setClass(getContext(), PdfActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BackupCallback) {
            callback = (BackupCallback) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the mobile key tile shows the current connection
        // state after the scan or mobile key screens.
        updateMobileKeyStatus();
    }
}
