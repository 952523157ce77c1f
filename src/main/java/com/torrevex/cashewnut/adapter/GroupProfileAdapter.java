/*
 * Lists group members with avatar, display name, role, id and an optional coloured status. Each
 * row starts from a member Contact in items. Avatar and name come from the matching record in the
 * ContactStore singleton, looked up by cashewId, while role and status come from the member
 * itself. The current account's member is labelled You, and showStatus, fixed at construction,
 * decides whether the status line can appear at all.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.util.ImageLoader;

import java.util.ArrayList;

import net.torrevex.aqua.life.R;

public final class GroupProfileAdapter extends BaseAdapter {
    /**
     * Starts empty, so the constructor always fills it with the stored account's cashewId; rows
     * compare member ids against it.
     */
    String currentUserId = "";
    Context context;
    ArrayList<Contact> items;
    ImageLoader imageLoader = new ImageLoader();
    LayoutInflater inflater;
    private boolean showStatus = false;

    public GroupProfileAdapter(Context context, ArrayList<Contact> contacts, boolean showStatus) {
        this.context = context;
        this.items = contacts;
        this.showStatus = showStatus;
        this.inflater = ((LayoutInflater) this.context.getSystemService("layout_inflater"));

        if (this.currentUserId == null || this.currentUserId.trim().equals("")) {
            this.currentUserId = AccountStore.getInstance().getAccount().cashewId;
        }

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
        GroupProfileViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.group_profile_item, parent, false);
            holder = new GroupProfileViewHolder();
            holder.icon = ((ImageView) convertView.findViewById(R.id.icon));
            holder.name = ((TextView) convertView.findViewById(R.id.name));
            holder.memberType = ((TextView) convertView.findViewById(R.id.memberType));
            holder.cashewnutId = ((TextView) convertView.findViewById(R.id.cashewnutId));
            holder.memberStatus = ((TextView) convertView.findViewById(R.id.memberStatus));

            // Hidden at inflation too, though each bind sets the visibility again below.
            if (!this.showStatus) holder.memberStatus.setVisibility(View.INVISIBLE);

            convertView.setTag(holder);
        } else {
            holder = (GroupProfileViewHolder) convertView.getTag();
        }


        Contact contact = getEntity(position);

        // The store's record supplies avatar and name. If it is null, the call below throws, the
        // catch ends the try, and only the id line is set for that row.
        Contact storedContact = ContactStore.getInstance().getContact(contact.cashewId);

        // A member missing from the store, or with no status, still sets every field of the row,
        // so a recycled view keeps nothing of its previous member.
        try {

            contact.avatar = new ImageLoader().loadBitmap(this.context, storedContact.avatarPath, storedContact.name);
            holder.icon.setImageBitmap(contact.avatar);

            if (storedContact.name != null && !storedContact.name.trim().equals("")) {
                if (currentUserId.equals(contact.cashewId)) {
                    // Only when the stored name is non-blank, the member whose id equals the
                    // current account's is shown as You rather than by that name.
                    holder.name.setText("You");
                } else {
                    holder.name.setText("" + storedContact.name);
                }
            } else {
                // A member with no stored name gets a placeholder.
                holder.name.setText(" .. ");
            }
            holder.memberType.setText(contact.roleLabel);

            // Status colour, compared ignoring case: busy is orange, Unavailable is red, and
            // anything else, including a null status, is green; for example "BUSY" shows orange.
            if("busy".equalsIgnoreCase(contact.statusText))
                holder.memberStatus.setTextColor(ContextCompat.getColor(context,R.color.orange));
            else if("Unavailable".equalsIgnoreCase(contact.statusText))
                holder.memberStatus.setTextColor(ContextCompat.getColor(context,R.color.red));
            else
                holder.memberStatus.setTextColor(ContextCompat.getColor(context,R.color.green));

            holder.memberStatus.setText(contact.statusText);

            // An "Available" status, in any case, is hidden. Any other text is shown.
            if(holder.memberStatus.getText().toString().equalsIgnoreCase("Available"))
            {
                // INVISIBLE rather than GONE, so the status still takes its space in the row.
                holder.memberStatus.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.memberStatus.setVisibility(View.VISIBLE);
            }

            // Applied last so that a false showStatus overrides the visibility chosen from the
            // status text.
            if (!this.showStatus) {
                holder.memberStatus.setVisibility(View.INVISIBLE);
            }
        } catch (Exception exp) {

        }
        // Outside the try, so the id line is set even when the lookups above throw.
        holder.cashewnutId.setText("" + contact.cashewId);
        return convertView;
    }

    private final class GroupProfileViewHolder {
        ImageView icon;
        TextView name;
        TextView memberType;
        TextView cashewnutId;
        TextView memberStatus;
    }
}
