package net.belrerix.pki.keyx.adapter;

import android.view.View;

/**
 * Callback for row taps. position is the adapter index of the tapped item.
 */
public interface OnItemClickListener {
    /**
     * 点击事件
     * @param v 容器控件
     * @param position  索引
     */
    void onItemClick(View v, int position);
}
