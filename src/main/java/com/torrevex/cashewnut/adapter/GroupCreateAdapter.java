/*
 * Lists contacts with avatar, name, id and a checkbox for picking group members. Each bind first
 * tries the in-memory bitmap cache, then decodes and caches the stored image, and otherwise draws
 * an avatar from the name. Checkbox changes go through GroupCreateCheckListener, which marks the
 * Contact, records the state in checkedByCode by cashewId and asks the list to redraw. Selection
 * therefore lives on the contacts and in that map, not in the views.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.util.AvatarUtil;
import com.torrevex.cashewnut.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import net.torrevex.aqua.life.R;

public final class GroupCreateAdapter extends BaseAdapter {
    public ContactStore cacheManager;
    Context context;
    /**
     * Selection state by contact cashewId, written by GroupCreateCheckListener; two contacts
     * sharing an id share one entry, and the last change wins.
     */
    public HashMap<String, Boolean> checkedByCode;
    public ArrayList<Contact> items;
    ImageLoader imageLoader = new ImageLoader();
    LayoutInflater inflater;
    /**
     * A LinkedHashSet, so iteration follows insertion order.
     */
    public HashSet<Contact> selectedEntities;

    public GroupCreateAdapter(Context context, ArrayList<Contact> contacts) {
        this.checkedByCode = new HashMap<String, Boolean>();
        this.selectedEntities = new LinkedHashSet<Contact>();
        this.cacheManager = ContactStore.getInstance();
        this.checkListener = new GroupCreateCheckListener(this);
        this.context = context;
        this.items = contacts;
        this.inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
    }

    /**
     * Assigned in the constructor even though it is declared below it; it has no initializer, so
     * nothing resets it afterwards.
     */
    CompoundButton.OnCheckedChangeListener checkListener;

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
        GroupCreateViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.group_create_item, parent, false);
            holder = new GroupCreateViewHolder();
            holder.icon = ((ImageView) convertView.findViewById(R.id.icon));
            holder.name = ((TextView) convertView.findViewById(R.id.name));
            holder.cashewnutId = ((TextView) convertView.findViewById(R.id.cashewnutid));
            holder.checkBox = ((CheckBox) convertView.findViewById(R.id.cbBox));
            convertView.setTag(holder);
        } else {
            holder = (GroupCreateViewHolder) convertView.getTag();
        }
        Contact contact = getEntity(position);
        // Cached bitmap first, then the decoded stored image; otherwise an avatar built from the name.
        boolean loaded = false;
        if (contact != null) {
            try {
                // A null avatarPath throws here, and the catch turns that into the name avatar,
                // the same outcome as a path that is empty after trimming; for example "  " trims
                // to "" and skips the lookup.
                String path = contact.avatarPath.trim();
                if (path != null && !path.equals("")) {
                    Uri uri = ImageLoader.getImageUri(this.context, path);
                    if (uri != null) {
                        // The cache key is the URI's path, so the same image is decoded once and
                        // then reused across rows and binds.
                        Bitmap cached = CashewnutApplication.getCachedBitmap(uri.getPath());
                        if (cached != null) {
                            holder.icon.setImageBitmap(cached);
                            loaded = true;
                        } else {
                            Bitmap decoded = this.imageLoader.decodeBitmap(CashewnutApplication.application, path, false);
                            if (decoded != null) {
                                new ImageLoader();
                                // The prepared bitmap, not the raw decode, is the one shown and
                                // cached, so cached and fresh loads look the same.
                                Bitmap prepared = ImageLoader.prepareBitmap(decoded);
                                holder.icon.setImageBitmap(prepared);
                                CashewnutApplication.cacheBitmap(String.valueOf(uri.getPath()), prepared);
                                loaded = true;
                            }
                        }
                    }
                }
            } catch (Exception exp) {
                // Any failure while resolving or decoding leaves loaded false, so the row still
                // gets an avatar below.
                exp.printStackTrace();
                loaded = false;
            }
        }
        if (!loaded) {
            holder.icon.setImageBitmap(AvatarUtil.createNameAvatar(contact.name));
        }
        holder.name.setText("" + contact.name);
        holder.cashewnutId.setText("" + contact.cashewId);
        holder.checkBox.setOnCheckedChangeListener(this.checkListener);
        // The tag is set before setChecked: if setChecked fires the listener, the listener writes
        // this contact's own state back to itself, and its notifyDataSetChanged then redraws the
        // list.
        holder.checkBox.setTag(Integer.valueOf(position));
        holder.checkBox.setChecked(contact.selected);
        return convertView;
    }

    private final class GroupCreateViewHolder {
        ImageView icon;
        TextView name;
        TextView cashewnutId;
        CheckBox checkBox;
    }
}
