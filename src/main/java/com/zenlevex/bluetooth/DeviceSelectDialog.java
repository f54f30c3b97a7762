/*
 * Builds a dialog in code that lists nearby Bluetooth devices and returns the user's choice to a
 * DeviceSelectListener. The constructor lays out the views, creates the list adapter and sets up a
 * scanner whose DeviceScanCallback fills that adapter. Showing the dialog clicks start, so
 * scanning begins at once. Start and stop swap the buttons and spinner. Picking a row or pressing
 * close releases the scanner, cancels the dialog and reports the device, or null for close.
 */
package com.zenlevex.bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ft.key.bt.sdk.scan.LeScanner;
import ft.key.bt.sdk.scan.BtScanner;
import ft.key.bt.sdk.scan.Scanner;

public class DeviceSelectDialog extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnShowListener, View.OnClickListener, AdapterView.OnItemClickListener {

  private static final String TAG = "f";
  private int btType;
  private DeviceSelectDialog.DeviceSelectListener callback;
  /**
   * Package-visible because DeviceScanCallback adds rows to it and reads it for duplicates.
   */
  ArrayAdapter<DeviceSelectDialog.DeviceItem> adapter;
  private ListView deviceList;
  private Button closeButton;
  Button startButton;
  Button stopButton;
  ProgressBar progressBar;
  private Scanner transport;
  Scanner.ScanListener scanCallback;
  private TextView titleView;

  public DeviceSelectDialog(Context context, int type, DeviceSelectListener listener) {
    super(context);
    this.scanCallback = new DeviceScanCallback(this);
    // Must run before the adapter is attached, because it creates deviceList, the buttons and
    // progressBar that the code below and the scan callback use.
    this.buildLayout(context);
    this.btType = type;
    this.callback = listener;
    this.adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
    this.deviceList.setAdapter(this.adapter);
    this.deviceList.setOnItemClickListener(this);

    // Type 2 uses LeScanner and type 1 uses BtScanner; any other type throws
    // IllegalArgumentException, so the dialog is never built.
    try {
      Scanner scanner;
      if (this.btType == 2) {
        scanner = new LeScanner();
      } else {
        if (this.btType != 1) {
          throw new IllegalArgumentException("Type Illegal");
        }

        scanner = new BtScanner();
      }

      this.transport = scanner;
    } catch (Exception e) {
      throw new IllegalArgumentException("Type Illegal");
    }

    // Only prepares the scanner; scanning starts when onShow clicks start.
    this.transport.init(context, this.scanCallback);
    // With back and outside touches disabled, the dialog closes only through the close button or a
    // row pick, both of which call cancel.
    this.setCancelable(false);
    this.setOnShowListener(this);
    this.setOnCancelListener(this);
  }

  private void buildLayout(Context context) {
    // 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
    this.requestWindowFeature(1);
    // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
    ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(-1, -2);
    ViewGroup.LayoutParams progressParams = new ViewGroup.LayoutParams(-2, -1);
    // Zero width with weight 1 gives the three buttons equal shares of the row; the list uses zero
    // height with weight 1 to fill the space between the title and the buttons.
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
    LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
    LinearLayout titleRow = new LinearLayout(context);
    titleRow.setOrientation(0);
    titleRow.setLayoutParams(rowParams);
    this.titleView = new TextView(context);
    this.titleView.setText("选择设备");
    this.titleView.setTextSize(22.0F);
    this.progressBar = new ProgressBar(context);
    this.progressBar.setLayoutParams(progressParams);
    this.progressBar.setVisibility(8);
    titleRow.addView(this.titleView);
    titleRow.addView(this.progressBar);
    LinearLayout buttonRow = new LinearLayout(context);
    buttonRow.setOrientation(0);
    buttonRow.setLayoutParams(rowParams);
    this.startButton = new Button(context);
    this.stopButton = new Button(context);
    this.closeButton = new Button(context);
    this.startButton.setLayoutParams(buttonParams);
    this.stopButton.setLayoutParams(buttonParams);
    this.closeButton.setLayoutParams(buttonParams);
    this.startButton.setText("开始扫描");
    this.stopButton.setText("停止扫描");
    this.closeButton.setText("关闭");
    this.startButton.setOnClickListener(this);
    this.stopButton.setOnClickListener(this);
    this.closeButton.setOnClickListener(this);
    // Stop starts out hidden, so only start and close show until a scan runs.
    this.stopButton.setVisibility(8);
    buttonRow.addView(this.startButton);
    buttonRow.addView(this.stopButton);
    buttonRow.addView(this.closeButton);
    this.deviceList = new ListView(context);
    this.deviceList.setLayoutParams(listParams);
    this.deviceList.setHeaderDividersEnabled(true);
    this.deviceList.setFooterDividersEnabled(true);
    LinearLayout root = new LinearLayout(context);
    // -1 is the ARGB value of opaque white.
    root.setBackgroundColor(-1);
    root.setOrientation(1);
    root.addView(titleRow);
    root.addView(this.deviceList);
    root.addView(buttonRow);
    this.setContentView(root);
  }

  public void onCancel(DialogInterface dialogInterface) {
    // cancel() in onClick and onItemClick also lands here.
    this.transport.release();
  }

  public void onClick(View view) {
    if (view == this.closeButton) {
      this.transport.release();
      this.cancel();
      // Null tells the listener that the dialog closed without a choice.
      this.callback.onDeviceSelected((BluetoothDevice)null);
    } else if (view == this.startButton) {
      this.transport.startScan();
      this.startButton.setVisibility(8);
      this.stopButton.setVisibility(0);
      this.progressBar.setVisibility(0);
    } else if (view == this.stopButton) {
      this.transport.stopScan();
      this.startButton.setVisibility(0);
      this.stopButton.setVisibility(8);
      this.progressBar.setVisibility(8);
    }

  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    this.transport.release();
    this.cancel();
    // position indexes the adapter, so the device reported is the row tapped; the scanner is
    // released before the listener can start a connection.
    this.callback.onDeviceSelected(((DeviceItem)this.adapter.getItem(position)).device);
  }

  public void onShow(DialogInterface dialogInterface) {
    // Runs the start branch of onClick, which begins the scan and swaps the buttons.
    this.startButton.performClick();
  }

  class DeviceItem {
    String name;
    BluetoothDevice device;

    public DeviceItem(BluetoothDevice device) {
      this.name = null;
      this.device = device;
      this.name = device.getName();
    }

    public void setName(String name) {
      this.name = name;
    }

    /**
     * ArrayAdapter shows this text in each row, for example the name then the address on a second
     * line; a null name shows as null.
     */
    public String toString() {
      return this.device == null ? "" : this.name + "\n" + this.device.getAddress();
    }
  }

  public interface DeviceSelectListener {
    void onDeviceSelected(BluetoothDevice device);
  }
}
