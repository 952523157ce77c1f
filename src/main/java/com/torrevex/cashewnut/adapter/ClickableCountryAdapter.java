/*
 * Adapts a list of Country entries to rows showing each code and name, where tapping a row hands
 * that country back through CountryClickListener. getView reuses recycled rows through a holder
 * kept in the view's tag, then rebinds the text and attaches a fresh click listener for the row's
 * current position. countries is the list shown and counted; originalCountries is a separate copy
 * made at construction.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrevex.cashewnut.country.Country;

import java.util.ArrayList;
import java.util.List;

import net.torrevex.aqua.life.R;

public final class ClickableCountryAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Held by reference, so edits the caller makes to this list appear once the list view redraws;
     * CountryClickListener reads it too.
     */
    public List<Country> countries = null;
    public ArrayList<Country> originalCountries;

    public ClickableCountryAdapter(Context context, List<Country> countries) {
        this.context = context;
        this.countries = countries;
        this.inflater = LayoutInflater.from(this.context);
        this.originalCountries = new ArrayList<Country>();
        this.originalCountries.addAll(countries);
    }

    public final int getCount() {
        return this.countries.size();
    }

    public final Object getItem(int position) {
        return this.countries.get(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        ClickableCountryViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ClickableCountryViewHolder();
            // A null root means the row is created without layout params from a parent; the holder
            // caches both TextViews so a recycled row skips the lookups.
            view = this.inflater.inflate(R.layout.country_listview_item, null);
            holder.code = ((TextView) view.findViewById(R.id.code));
            holder.country = ((TextView) view.findViewById(R.id.country));

            view.setTag(holder);
        } else {
            holder = (ClickableCountryViewHolder) convertView.getTag();
            view = convertView;
        }
        holder.code.setText(this.countries.get(position).code);
        holder.country.setText(this.countries.get(position).name);
        // A new listener on every bind replaces the one a recycled row carried, so a tap reports
        // the position shown now, not the row's earlier one.
        view.setOnClickListener(new CountryClickListener(this, position));
        return view;
    }

    public final class ClickableCountryViewHolder {
        TextView code;
        TextView country;
    }
}
