/*
 * Shows contacts as rows with avatar, name, id and a checkbox, plus a highlight for selected
 * positions. getView reuses rows through a holder kept in the view tag and reloads the avatar on
 * each bind. It wires every checkbox to one shared ContactCheckListener, which writes the checked
 * state back into the Contact at the row's position. The selected array only drives the background
 * colour.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.util.ImageLoader;

import java.util.ArrayList;

import net.torrevex.aqua.life.R;

public final class ContactAdapter extends BaseAdapter {
  Context context;
  public ArrayList<Contact> items;
  ImageLoader imageLoader = new ImageLoader();
  LayoutInflater inflater;
  /**
   * Keyed by position; a position with no entry reads as false, which gives a transparent
   * background.
   */
  public SparseBooleanArray selected;

  CompoundButton.OnCheckedChangeListener checkListener = new ContactCheckListener(this);

  public ContactAdapter(Context context, ArrayList<Contact> contacts) {
    this.context = context;
    this.items = contacts;
    this.inflater = ((LayoutInflater)this.context.getSystemService("layout_inflater"));
    this.selected = new SparseBooleanArray();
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
    ContactViewHolder holder;
    if (convertView == null) {
      convertView = this.inflater.inflate(R.layout.contact_list_item, parent, false);
      holder = new ContactViewHolder();
      holder.icon = ((ImageView)convertView.findViewById(R.id.icon));
      holder.name = ((TextView)convertView.findViewById(R.id.name));
      holder.cashewnutId = ((TextView)convertView.findViewById(R.id.cashewnutid));
      holder.checkBox = ((CheckBox)convertView.findViewById(R.id.cbBox));
      convertView.setTag(holder);
    } else {
      holder = (ContactViewHolder)convertView.getTag();
    }
    Contact contact = getEntity(position);
    // A new ImageLoader decodes the avatar on every bind, and the bitmap is also kept on the
    // Contact.
    contact.avatar = new ImageLoader().loadBitmap(this.context, contact.avatarPath, contact.name);
    holder.icon.setImageBitmap(contact.avatar);
    holder.name.setTypeface(CashewnutApplication.getRegularTypeface(), Typeface.BOLD);
    // String concatenation turns a null name or id into the text null rather than throwing.
    holder.name.setText("" + contact.name);
    holder.cashewnutId.setTypeface(CashewnutApplication.getRegularTypeface());
    holder.cashewnutId.setText("" + contact.cashewId);
    // The listener and tag are set before setChecked because setChecked calls the listener when
    // the state changes. With the tag already naming this position, it writes the contact's own
    // value back to it, instead of onto the contact that a recycled row showed before.
    holder.checkBox.setOnCheckedChangeListener(this.checkListener);
    holder.checkBox.setTag(Integer.valueOf(position));
    holder.checkBox.setChecked(contact.checked);
    convertView.setBackgroundColor(this.selected.get(position) ? AppConfig.primaryColor : Color.TRANSPARENT);
    return convertView;
  }

  private final class ContactViewHolder {
    ImageView icon;
    TextView name;
    TextView cashewnutId;
    CheckBox checkBox;
  }
}
