/*
 * Binds ToolsInfo items into item_tools rows of a RecyclerView, each with an icon, a title and a
 * description taken from resource IDs. onBindViewHolder loads the icon drawable and starts it when
 * the item is animated and the drawable is an AnimationDrawable. Row taps are passed with their
 * bound position to the OnItemClickListener set through setOnItemClickListener.
 */
package net.belrerix.pki.keyx.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.bean.ToolsInfo;

public class ToolsAdapter extends RecyclerListAdapter<ToolsInfo> {

    public static class ToolsViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout coverLayout;
        public ImageView iconView;
        public TextView textView, descView;

        public ToolsViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_icon);
            textView = itemView.findViewById(R.id.tv_text);
            coverLayout = itemView.findViewById(R.id.rl_cover);
            descView = itemView.findViewById(R.id.tv_text_desc);
        }
    }


    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        ToolsInfo item = items.get(position);

        // Only ToolsViewHolder rows are bound, and onCreateViewHolder always creates that type;
        // any other holder is left untouched.
        if (holder instanceof ToolsViewHolder) {
            final ToolsViewHolder viewHolder = (ToolsViewHolder) holder;

            Drawable drawable = holder.itemView.getResources().getDrawable(item.getDrawableId());
            viewHolder.iconView.setImageDrawable(drawable);

            // Both checks are needed: the item flag asks for animation, but only an
            // AnimationDrawable can be started, so any other drawable stays still.
            if (item.isAnimated()) {
                if (drawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) drawable).start();
                }
            }

            viewHolder.textView.setText(item.getTextId());
            viewHolder.descView.setText(item.getDescTextId());

            // The click handler is attached only if a listener was set before binding. A listener
            // set later reaches only rows bound afterwards, and each handler reports the position
            // captured when its row was bound.
            if (listener != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(viewHolder.itemView, position);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tools, parent, false);
        return new ToolsViewHolder(itemView);
    }

}
