/*
 * List adapter for the Bluetooth device picker; it holds header and device rows and shows device
 * rows with the name saved in PairingStore.
 */
package net.belrerix.pki.keyx.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.database.PairingStore;

public class BleDeviceAdapter extends BaseAdapter {
    /**
     * These view fields are reassigned on every getView call, so they refer only to the most
     * recently built row.
     */
    private TextView titleView;
    private TextView nameView;
    private TextView macView;
    private Context context;
    private ImageView checkedIcon;
    private RelativeLayout titleLayout;
    private RelativeLayout contentLayout;

    PairingStore pairingStore;

    List<BleDevice> devices = new ArrayList<>();

    public BleDeviceAdapter(Context context) {
        this.context = context;
        pairingStore = new PairingStore(context);
    }

    public void clear() {
        this.devices.clear();
    }

    public void addAll(List<BleDevice> items) {
        if (items != null) {
            this.devices.addAll(items);
        }
    }

    /**
     * Ignores null and any device whose address equals an existing one ignoring case. For example,
     * "aa:bb" is skipped when "AA:BB" is present. addAll does not do this check.
     */
    public void add(BleDevice device) {
        if (device == null) {
            return;
        }
        for (BleDevice it : devices) {
            if (it.getAddress().equalsIgnoreCase(device.getAddress())) {
                return;
            }
        }
        this.devices.add(device);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates a fresh row on each call and ignores convertView, so no recycled row can carry
        // old state.
        View view = inflater.inflate(R.layout.ble_device_item, null);
        this.titleView = view.findViewById(R.id.tv_ble_title);
        this.nameView = view.findViewById(R.id.tv_ble_name);
        this.macView = view.findViewById(R.id.tv_ble_mac);
        this.checkedIcon = view.findViewById(R.id.iv_checked);
        this.titleLayout = view.findViewById(R.id.rl_ble_device_title);
        this.contentLayout = view.findViewById(R.id.rl_ble_device_content);

        BleDevice device = devices.get(position);
        if (device.isHeader()) {
            this.titleLayout.setVisibility(View.VISIBLE);
            this.contentLayout.setVisibility(View.GONE);
            this.titleView.setText(device.getTitle());
        }else {
            if (device.isChecked()) {
                this.checkedIcon.setVisibility(View.VISIBLE);
            }else {
                this.checkedIcon.setVisibility(View.INVISIBLE);
            }
            this.titleLayout.setVisibility(View.GONE);
            this.contentLayout.setVisibility(View.VISIBLE);
            this.macView.setText("Mac:"+device.getAddress());
            // When the pairing store has a non-empty name for the address, it is appended in
            // parentheses. For example, device "K1" with stored name "Office" shows
            // "设备:K1(Office)".
            String cn = pairingStore.getName(device.getAddress());
            StringBuilder builder = new StringBuilder();
            builder.append("设备:").append(device.getDeviceName());
            if(!TextUtils.isEmpty(cn)) {
                builder.append("(").append(cn).append(")");
            }
            this.nameView.setText(builder.toString());
        }
        return view;
    }
}
