/*
 * Builds spinner rows pairing each label with a priority icon chosen by position. Both the closed
 * spinner and its dropdown go through inflateView, which inflates a new row on every call rather
 * than reusing convertView.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.torrevex.aqua.life.R;

public final class PriorityAdapter extends ArrayAdapter {
    Context context;
    String[] labels;
    /**
     * Icons by position: 0 red, 1 yellow, 2 green, 3 gray. labels must hold no more than four
     * entries, or position 4 throws ArrayIndexOutOfBoundsException.
     */
    Integer[] priorityIcons = new Integer[]{
            R.drawable.priority_red, R.drawable.priority_yellow, R.drawable.priority_green, R.drawable.priority_gray
    };

    public PriorityAdapter(Context context, String[] labels) {
        super(context, R.layout.spinner, labels);
        this.labels = labels;
        this.context = context;
    }

    public final View inflateView(int position, ViewGroup parent) {
        View view = ((LayoutInflater) this.context.getSystemService("layout_inflater"))
                .inflate(R.layout.spinner, parent, false);
        ((TextView) view.findViewById(R.id.tvflag)).setText(this.labels[position]);
        ((ImageView) view.findViewById(R.id.imgflag)).setImageResource(priorityIcons[position].intValue());
        return view;
    }

    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        return inflateView(position, parent);
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        return inflateView(position, parent);
    }
}
