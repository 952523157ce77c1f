/*
 * Adapts a list of Country entries to read-only rows showing each code and name. getView inflates
 * a row only when no recycled view is offered and caches the two TextViews in a holder in the view
 * tag; otherwise it rebinds the recycled row's text. Count and items come from countries.
 * originalCountries is a copy made once at construction, so later edits to countries don't change
 * it.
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

public final class CountryAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    public List<Country> countries = null;
    public ArrayList<Country> originalCountries;

    public CountryAdapter(Context context, List<Country> countries) {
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

    /**
     * The id is just the position, so it does not stay stable when the list changes order or size.
     */
    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new CountryViewHolder();
            view = this.inflater.inflate(R.layout.country_listview_item, null);
            holder.code = ((TextView) view.findViewById(R.id.code));
            holder.country = ((TextView) view.findViewById(R.id.country));

            view.setTag(holder);
        } else {
            holder = (CountryViewHolder) convertView.getTag();
            view = convertView;
        }
        holder.code.setText(this.countries.get(position).code);
        holder.country.setText(this.countries.get(position).name);
        return view;
    }

    public final class CountryViewHolder {
        TextView code;
        TextView country;
    }
}
