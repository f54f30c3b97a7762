/*
 * Shows files and folders with an icon and a name, keeping the list sorted by file name without
 * regard to case. addAll adds the files through the base adapter and then sorts the whole shared
 * items list, so the order holds after each bulk add. getView picks a folder icon, a decoded image
 * for common image extensions, or a generic file icon.
 */
package net.belrerix.pki.keyx.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.belrerix.pki.crypto.service.R;

/**
 * 文件管理适配器，带图标的
 */
public class FileListAdapter extends ListAdapter<File> {

    @Override
    public void addAll(List<File> items) {
        super.addAll(items);

        //按名称排序，可根据需求在这里修改排序
        Collections.sort(this.items, new Comparator() {
            int compareFileNames(File p1, File p2) {
                return p1.getName().compareToIgnoreCase(p2.getName());
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareFileNames((File) lhs, (File) rhs);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_list, parent, false);

        ImageView ivIcon = rootView.findViewById(R.id.iv_icon);
        TextView tvName = rootView.findViewById(R.id.tv_name);

        File file = items.get(position);
        String name = file.getName();

        //根据文件类型设置图标
        int drawable = 0;
        if (file.isDirectory()) {
            drawable = R.drawable.icon_folder;
            // The icons go on the view background, while the decoded file sets the image content.
            ivIcon.setBackgroundResource(drawable);
        } else if (name.toLowerCase().endsWith(".gif")
                || name.toLowerCase().endsWith(".png")
                || name.toLowerCase().endsWith(".jpg")
                || name.toLowerCase().endsWith(".jpeg")
                || name.toLowerCase().endsWith(".bmp")) {

            // Names ending in gif, png, jpg, jpeg or bmp in any case, such as PHOTO.JPG, are
            // decoded from disk at full size on every call. If decoding fails, the image is left
            // empty.
            ivIcon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else {
            drawable = R.drawable.icon_file;
            ivIcon.setBackgroundResource(drawable);
        }

        tvName.setText(name);
        return rootView;
    }
}
