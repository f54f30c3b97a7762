/*
 * Base BaseAdapter that keeps its rows in a list and supplies clear, addAll, count and
 * position-based ids to subclasses.
 */
package net.belrerix.pki.keyx.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ListAdapter<T> extends BaseAdapter {
    List<T> items = new ArrayList<T>();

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

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Unlike RecyclerListAdapter.getItem, an out-of-range index is not guarded here and
        // throws.
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
