/*
 * Shows pending contact requests as list rows with allow and ignore buttons and sends the chosen
 * answer to the server. getView binds each ContactRequest and attaches an AllowClickListener and
 * an IgnoreClickListener. At click time each listener reads the row position from the button tag,
 * calls sendContactFlag and removes the item from items. The items list belongs to the caller as
 * well, so refills made elsewhere show once notifyDataSetChanged runs.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torrevex.aqua.life.R;

import com.torrevex.cashewnut.contacts.ContactFlagsHandler;
import com.torrevex.cashewnut.contacts.PendingAction;
import com.torrevex.cashewnut.contacts.model.ContactRequest;
import com.torrevex.cashewnut.sync.MessageDispatcher;
import com.torrevex.cashewnut.sync.SyncManager;
import com.torrevex.cashewnut.json.StatusJsonBuilder;
import com.torrevex.cashewnut.messaging.MessageEventHub;

public final class ContactRequestAdapter extends ArrayAdapter<ContactRequest> {
	Context context;
	/**
	 * The same list object handed to the ArrayAdapter superclass, so changing it changes what the
	 * adapter shows.
	 */
	ArrayList<ContactRequest> items = null;
	private LayoutInflater inflater;
	public static final class ViewHolder {
		public TextView nameView;
		public TextView commentView;
		ImageView avatarView;
		public ImageButton allowButton;
		public ImageButton ignoreButton;
	}
	/**
	 * Holds only the holder of the row most recently bound; each row's own holder lives in its
	 * view tag, which recycled rows read back.
	 */
	ViewHolder holder = null;

	public ContactRequestAdapter(final Context context,
			final ArrayList<ContactRequest> items) {
		super(context, R.layout.request_item,items);
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	// Sends the flag for a contact request and keeps it pending until the server answers
	static void sendContactFlag(String serverId, int flag) {
		PendingAction action = new PendingAction();
		action.contactId = serverId;
		action.action = flag;
		SyncManager.getInstance();
		ContactFlagsHandler handler = SyncManager.getContactFlagsHandler();
		new StatusJsonBuilder();
		MessageDispatcher.getInstance();
		// The same key is used for the pendingFlags entry and for the dispatched message, for
		// example "CONTACT_Flags-" followed by the dispatcher's next number.
		String id = "CONTACT_Flags-" + MessageDispatcher.nextId();
		String flagMessage = StatusJsonBuilder.buildContactStatusJson(action);
		// Registered before dispatch so a fast reply already finds it
		handler.pendingFlags.put(id, action);
		MessageEventHub.getInstance();
		MessageEventHub.dispatchMessage(flagMessage, id, 0, null);
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		ContactRequest item = getItem(position);
		// A null convertView means no row to recycle, so a new one is inflated and its text and
		// image views are cached in a holder stored as the view tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.request_item, null);
			holder.nameView = (TextView)
					convertView.findViewById(R.id.contact_names);
			holder.commentView = (TextView)
					convertView.findViewById(R.id.contact_comments);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.contact_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// With a null item the recycled row keeps whatever text it showed before.
		if (item != null) {
			holder.nameView.setText(item.displayName);
			holder.commentView.setText(item.email);
		}
		// The buttons are looked up on every bind because the holder built above does not fill
		// them.
		holder.allowButton = (ImageButton)
				convertView.findViewById(R.id.allow);
		holder.ignoreButton = (ImageButton)
				convertView.findViewById(R.id.ignore);
		// Tags are rewritten on each bind, so a recycled row's buttons point at its current
		// position rather than the one it was first inflated for.
		holder.allowButton.setTag(Integer.valueOf(position));
		holder.allowButton.setClickable(true);
		holder.ignoreButton.setTag(Integer.valueOf(position));
		holder.ignoreButton.setClickable(true);
		// Fresh listeners are attached each bind; they keep only the adapter, so the position
		// comes from the tag when the click happens.
		holder.ignoreButton.setOnClickListener(new IgnoreClickListener(this));
		holder.allowButton.setOnClickListener(new AllowClickListener(this));
		return convertView;
	}
}
