/*
 * Filters GroupCreateActivity's contact list as the search text changes, matching name or cashewId
 * regardless of case. The first non-blank query snapshots uniqueContacts into pendingContacts.
 * Later queries rebuild the adapter's items from that snapshot. Clearing the query puts the
 * snapshot back into the adapter and empties it for the next search.
 */
package com.torrevex.cashewnut.activities;

import android.support.v7.widget.SearchView;

import java.util.Locale;

import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.util.Logger;

final class ContactSearchQueryListener implements SearchView.OnQueryTextListener {
    final GroupCreateActivity activity;

    ContactSearchQueryListener(GroupCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // False leaves submit to the SearchView's default handling; filtering already happens on
        // each change.
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String queryText) {
        try {
            if (queryText.trim().length() > 0) {
                // The full list is copied once, so each query filters all contacts.
                if (activity.pendingContacts.size() == 0) {
                    activity.pendingContacts.addAll(activity.uniqueContacts);
                }
                // Both sides are lowercased with the default locale, so "ANN" matches a name
                // "Anna" or an id "ann.b".
                String query = queryText.trim().toLowerCase(Locale.getDefault());
                activity.contactAdapter.items.clear();
                for (Contact contact : activity.pendingContacts) {
                    if (contact.name.toLowerCase(Locale.getDefault()).contains(query)
                            || contact.cashewId.toLowerCase(Locale.getDefault()).contains(query)) {
                        activity.contactAdapter.items.add(contact);
                    }
                }
            } else if (activity.pendingContacts.size() > 0) {
                activity.contactAdapter.items.clear();
                activity.contactAdapter.items.addAll(activity.pendingContacts);
                activity.pendingContacts.clear();
            }
            activity.contactAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            // On any exception the list keeps whatever items were set before it.
            Logger.log(GroupCreateActivity.TAG + e.getMessage());
        }
        return false;
    }
}
