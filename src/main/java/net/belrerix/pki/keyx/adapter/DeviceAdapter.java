/*
 * Adapts a list of Device2 objects for a list view; each dialog_device_item row shows the device
 * ID and its type name. setItems copies the given list into the adapter's own list and refreshes
 * the view, so later additions to the caller's list do not appear.
 */
package net.belrerix.pki.keyx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.service.R;

public class DeviceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;

    private ArrayList<Device2> items = new ArrayList<>();

    public DeviceAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * 设置值项目
     */
    public void setItems(ArrayList<Device2> list) {
        // Clearing first makes this a replace rather than an append; an empty list leaves the
        // adapter empty.
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null) {
            return null;
        }
        // A position past the end returns null instead of throwing.
        if (position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so it does not follow a device when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Device2 item = (Device2) getItem(position);

        if (null == convertView) {
            // Inflated with no parent, so the layout parameters of the row's root are not applied.
            // Recycled views are reused as they are and only have their text rewritten.
            convertView = inflater.inflate(R.layout.dialog_device_item, null);
        }
        TextView type = convertView.findViewById(R.id.device_sn);
        TextView label = convertView.findViewById(R.id.device_label);
        // The row text is cleared first, so if getId or getTypeName throws, a recycled view does
        // not keep the previous device's text.
        type.setText("");
        label.setText("");
        try {
            // The device ID is shown after a literal serial-number label.
            type.setText("序列号:" + item.getId());
            label.setText(item.getTypeName());
        } catch (PkiException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
