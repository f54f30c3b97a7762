/*
 * Binds PDFAreaModel items into item_pdf_menu rows of a RecyclerView, showing each area's name
 * and, while it is unsigned, a sign button. Both click handlers read the row position stored as a
 * view tag, look the area up in the items list and pass it to the PdfAreaCallback set through
 * setListener. With no listener set, taps do nothing.
 */
package net.belrerix.pki.keyx.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.bean.PDFAreaModel;
import net.belrerix.pki.keyx.fragments.PdfAreaCallback;

/**
 * Lists PDF signing areas. Tapping a row passes its area to showArea, and the sign button passes it
 * to signArea.
 */
public class PdfMenuAdapter extends RecyclerListAdapter<PDFAreaModel> {

    static class PdfMenuViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same row view as the base class field with the same name.
         */
        public View itemView;
        public TextView titleText;
        public Button signButton;

        public PdfMenuViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            titleText = itemView.findViewById(R.id.tv_sign_area);
            signButton = itemView.findViewById(R.id.btn_sign);
        }


    }

    private PdfAreaCallback listener;

    public void setListener(PdfAreaCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PDFAreaModel item = items.get(position);

        PdfMenuViewHolder viewHolder = (PdfMenuViewHolder) holder;
        // The name passes through a %s format, so a null name shows as the text null.
        viewHolder.titleText.setText(String.format("%s", items.get(position).getName()));

        if (items.get(position).isSigned()) {
            // A signed area hides the button, so only unsigned areas can be signed from a row.
            viewHolder.signButton.setVisibility(View.GONE);
        } else {
            viewHolder.signButton.setVisibility(View.VISIBLE);
            // Storing the position as a tag lets the handler look up the area when tapped; the tag
            // is an Integer, which the handler unboxes.
            viewHolder.signButton.setTag(position);

            viewHolder.signButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.signArea(items.get((Integer) v.getTag()));
                    }
                }
            });
        }

        // Every row, signed or not, gets the show handler, so tapping a row opens its area even
        // when the sign button is hidden.
        viewHolder.itemView.setTag(position);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.showArea(items.get((Integer) v.getTag()));
                }
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pdf_menu, parent, false);
        return new PdfMenuViewHolder(itemView);
    }


}
