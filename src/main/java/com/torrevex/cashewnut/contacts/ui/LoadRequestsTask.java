/*
 * Refills the fragment's pendingRequests with stored requests sent by other users, then posts a
 * redraw of the adapter to the UI thread.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.database.Cursor;

import com.torrevex.cashewnut.contacts.db.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.model.ContactRequest;

final class LoadRequestsTask implements Runnable {
	RequestListFragment fragment;
	LoadRequestsTask(RequestListFragment f) {
		fragment = f;
	}
	@Override
	public void run() {
		// Clearing first stops a reload from doubling entries; the adapter displays this same
		// list.
		fragment.pendingRequests.clear();
		Cursor c = null;
		try {
			ContactMessageMapper.getInstance();
			c = ContactMessageMapper.getUnsentMessagesFromOthers();
			if (c != null && c.moveToFirst()) {
				do {
					String serverId = c.getString(c.getColumnIndex("server_id"));
					String from = c.getString(c.getColumnIndex("message_from"));
					String comments = c.getString(c.getColumnIndex("message_comments"));
					String displayName = c.getString(c.getColumnIndex("server_name"));
					// Rows with no sender are skipped, as are rows sent by the current user, whose
					// id the fragment keeps in its static userId.
					if (from != null) {
						if (!from.equals(RequestListFragment.userId)) {
							ContactRequest r = new ContactRequest();
							// server_id becomes the id later sent with the flag, and the
							// message_comments text fills the email field shown under the name.
							r.requestIdText = serverId;
							r.token = from;
							r.displayName = displayName;
							r.email = comments;
							fragment.pendingRequests.add(r);
						}
					}
				} while (c.moveToNext());
			}
			// Reached only when the query and loop finish without an exception; a null activity
			// throws here and is caught, so no redraw is posted.
			fragment.getActivity().runOnUiThread(new NotifyAdapterTask(this));
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
