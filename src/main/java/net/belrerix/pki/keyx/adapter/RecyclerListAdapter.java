/*
 * Base RecyclerView adapter that keeps items in a list, supplying clear, addAll, the item count
 * and a range-checked getItem.
 */
package net.belrerix.pki.keyx.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerListAdapter<T> extends RecyclerView.Adapter {
    List<T> items = new ArrayList<T>();

    public T getItem(int position) {
        // Returns null for negative positions or positions at or past the end instead of throwing.
        if (items != null && items.size() > position && position >= 0) {
            return items.get(position);
        }
        return null;
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    public void addAll(List<T> its) {
        if (its != null && items != null) {
            items.addAll(its);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
