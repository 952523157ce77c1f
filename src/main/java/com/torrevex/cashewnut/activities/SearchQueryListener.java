/*
 * Filters the contacts list as the search text changes. The first non-empty query snapshots the
 * visible contacts into allContacts, and each later query rebuilds the adapter's items from that
 * snapshot. Clearing the search reloads contacts and empties the snapshot. Submitting only prints
 * a line, and both callbacks return false, so the SearchView keeps its default handling.
 */
package com.torrevex.cashewnut.activities;

import android.support.v7.widget.SearchView;

import java.util.ArrayList;
import java.util.Locale;

import com.torrevex.cashewnut.adapter.ContactAdapter;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.util.Logger;

final class SearchQueryListener implements SearchView.OnQueryTextListener {
    final ContactsFragment owner;

    SearchQueryListener(ContactsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        System.out.println("search query submit");
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String queryText) {
        try {
            int len = queryText.length();
            if (len > 0) {

                // The snapshot is taken only while allContacts is empty, so later keystrokes
                // filter the full list rather than the previous result.
                if (owner.allContacts.size() == 0) {
                    owner.allContacts.addAll(owner.visibleContacts);
                }

                ContactAdapter ca = owner.adapter;
                ArrayList<Contact> contactList = owner.allContacts;
                if (contactList != null) {
                    try {
                        queryText = queryText.toLowerCase(Locale.getDefault());
                        // Matches on the lower-cased name or phone, so "ann" keeps "Joanna". A
                        // query of only spaces shows every contact in the snapshot.
                        if (queryText.trim().length() > 0) {
                            ca.items.clear();

                            for (Contact contact : contactList) {
                                String name = contact.name;
                                String phoneNumber = contact.phone;
                                if (name.toLowerCase(Locale.getDefault()).contains(queryText) || phoneNumber.toLowerCase(Locale.getDefault()).contains(queryText)) {
                                    ca.items.add(contact);
                                }
                            }
                        } else {
                            ca.items.clear();
                            ca.items.addAll(contactList);
                        }
                        ca.notifyDataSetChanged();
                    } catch (Exception ea) {
                        ea.printStackTrace();
                    }
                }
                owner.adapter.notifyDataSetChanged();
            } else {
                // The snapshot is cleared after reloading, so the next search takes a fresh one.
                owner.loadContacts();
                if (owner.allContacts.size() > 0) {
                    owner.allContacts.clear();
                }
            }
        } catch (Exception e) {
            Logger.log(ContactsFragment.TAG + e.getMessage());
        }
        return false;
    }
}
