/*
 * Shows tip items in a RecyclerView. onCreateViewHolder inflates one tips_item row and wraps it in
 * a TipViewHolder, and onBindViewHolder copies a tip's icon, title and description into that
 * holder's views.
 */
package com.torrevex.cashewnut.activities;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import com.torrevex.cashewnut.model.TipItem;

import net.torrevex.aqua.life.R;

final class TipsAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference, not copied. Changes to the list appear only after the adapter is
     * notified, and binding a position at or past its size throws.
     */
    private ArrayList<TipItem> items;

    public TipsAdapter(ArrayList<TipItem> items) {
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TipViewHolder tipViewHolder = (TipViewHolder) holder;
        TipItem tipItem = items.get(position);

        tipViewHolder.image.setImageDrawable(tipItem.icon);
        tipViewHolder.title.setText(tipItem.title);
        tipViewHolder.description.setText(tipItem.description);
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself. Passing
     * the parent still gives the row its layout parameters.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // infate the item Layout
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tips_item, parent, false);

        return new TipViewHolder(v);
    }

    /**
     * Looks up the three child views once per inflated row, so binding never searches the layout
     * again.
     */
    public static final class TipViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView description;

        public TipViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.item_image);
            title = (TextView) v.findViewById(R.id.item_title);
            description = (TextView) v.findViewById(R.id.item_description);
        }
    }
}
