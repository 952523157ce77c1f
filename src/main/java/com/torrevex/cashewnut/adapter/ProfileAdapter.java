/*
 * Lists contacts as rows with an icon, name and id. It reuses a recycled row when one is offered
 * but finds the child views by id on every bind. Picasso fills the icon with the bundled ic_user
 * drawable scaled to 70 by 70 pixels for every contact, so no per-contact avatar is shown.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.model.Contact;

import java.util.ArrayList;

import net.torrevex.aqua.life.R;

public final class ProfileAdapter


    extends BaseAdapter {
    Context context;
    ArrayList<Contact> items;
    LayoutInflater inflater;

    public ProfileAdapter(Context context, ArrayList<Contact> contacts) {
        this.context = context;
        this.items = contacts;
        this.inflater = ((LayoutInflater) this.context.getSystemService("layout_inflater"));
    }

    public final Contact getEntity(int position) {
        return this.items.get(position);
    }

    public final int getCount() {
        return this.items.size();
    }

    public final Object getItem(int position) {
        return getEntity(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.profile_item, parent, false);
        }
        ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
        Contact contact = getEntity(position);
        // A null contact leaves the row as it was inflated, or as a recycled view last showed it.
        if (contact != null) {
            Picasso.with(CashewnutApplication.application)
                    .load(R.drawable.ic_user).resize(70, 70)
                    .into(iconView, null);
            ((TextView) convertView.findViewById(R.id.name)).setText(contact.name);
            ((TextView) convertView.findViewById(R.id.cashewnutId)).setText(contact.cashewId);
        }
        return convertView;
    }
}
