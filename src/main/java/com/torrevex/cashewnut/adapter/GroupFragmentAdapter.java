/*
 * Lists groups, each row showing the group icon, its unescaped name and a one-line summary of
 * member and message counts. getView reuses rows through a holder kept in the view tag. On every
 * bind it reloads the icon from the group's iconPath and stores it on the GroupInfo.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.util.ImageLoader;

import java.util.ArrayList;

import net.torrevex.aqua.life.R;

import org.apache.commons.lang3.StringEscapeUtils;

public final class GroupFragmentAdapter extends BaseAdapter {
    Context context;
    public ArrayList<GroupInfo> items;
    ImageLoader imageLoader = new ImageLoader();
    LayoutInflater inflater;
    /**
     * Keyed by position; absent positions read as false.
     */
    public SparseBooleanArray selected;

    public GroupFragmentAdapter(Context context, ArrayList<GroupInfo> groups) {
        this.context = context;
        this.items = groups;
        this.inflater = ((LayoutInflater) this.context.getSystemService("layout_inflater"));
        this.selected = new SparseBooleanArray();
    }

    public final GroupInfo getEntity(int position) {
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
        GroupFragmentViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.group_fragment_item, parent, false);
            holder = new GroupFragmentViewHolder();
            holder.icon = ((ImageView) convertView.findViewById(R.id.icon));
            holder.name = ((TextView) convertView.findViewById(R.id.name));
            holder.cashewnutId = ((TextView) convertView.findViewById(R.id.cashewnutid));

            convertView.setTag(holder);
        } else {
            holder = (GroupFragmentViewHolder) convertView.getTag();
        }
        GroupInfo group = getEntity(position);
        if (group != null) {
            new ImageLoader();
            // The icon is decoded again on each bind rather than taken from group.icon, which is
            // only written here.
            group.icon = ImageLoader.loadLocalBitmap(this.context, group.iconPath);
            holder.icon.setImageBitmap(group.icon);
        }
        // For a members.length() of 3 and a messageCount of 12, the summary reads "3 members with
        // 12 messages".
        StringBuffer summary = new StringBuffer().append(group.members.length() + " members")
                .append(" with " + group.messageCount + " messages");
        holder.name.setTypeface(CashewnutApplication.getRegularTypeface(), Typeface.BOLD);
        // unescapeJava turns Java escape sequences in the stored name, such as a backslash
        // followed by n or a backslash-u code, back into the characters they stand for before
        // display.
        holder.name.setText("" + StringEscapeUtils.unescapeJava(group.name));
        holder.cashewnutId.setTypeface(CashewnutApplication.getRegularTypeface());
        holder.cashewnutId.setText("" + summary.toString());
        // Turning off horizontal scrolling and setting single line with one max line keeps the
        // summary to a single row in the list.
        holder.cashewnutId.setHorizontallyScrolling(false);
        holder.cashewnutId.setSingleLine(true);
        holder.cashewnutId.setMaxLines(1);
        return convertView;
    }

    private final class GroupFragmentViewHolder {
        ImageView icon;
        TextView name;
        TextView cashewnutId;
    }
}
