package com.torrevex.cashewnut.contacts.ui;

import android.support.v7.widget.SearchView;

import com.torrevex.cashewnut.contacts.model.ContactItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Filters the invite-by-email list as the search text changes; pendingContacts holds the
 * unfiltered list while a query is active.
 */
final class ContactSearchListener implements SearchView.OnQueryTextListener {
    final InviteEmailFragment fragment;
    
    ContactSearchListener(InviteEmailFragment inviteEmailFragment) {
        fragment = inviteEmailFragment;
    }

    @Override
    public final boolean onQueryTextChange(String newText)
    {
        try
        {
            if(newText.length() > 0)
            {
                // The first non-empty query takes a snapshot, so later keystrokes filter the full
                // list rather than earlier results.
                if(fragment.pendingContacts.size() == 0)
                    fragment.pendingContacts.addAll(fragment.contacts);
                InviteEmailFragment.ContactAdapter emailAdapter = fragment.contactAdapter;
                ArrayList<ContactItem> source = fragment.pendingContacts;
                if(source != null)
                {
                    try
                    {
                        String query = newText.toLowerCase(Locale.getDefault());
                        // A whitespace-only query such as "  " shows every snapshotted contact
                        // instead of filtering.
                        if(query.trim().length() > 0)
                        {
                            emailAdapter.items.clear();
                            for(ContactItem item : source)
                            {
                                String name = item.name;
                                String address = item.address;
                                // Case-insensitive substring match on name or phone number; "ann"
                                // keeps "Joanne".
                                if(!name.toLowerCase(Locale.getDefault()).contains(query)
                                        && !address.toLowerCase(Locale.getDefault()).contains(query))
                                    continue;
                                emailAdapter.items.add(item);
                            }
                        } else
                        {
                            emailAdapter.items.clear();
                            emailAdapter.items.addAll(source);
                        }
                        emailAdapter.notifyDataSetChanged();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                fragment.contactAdapter.notifyDataSetChanged();
            } else
            {
                // Clearing the text reloads the list and drops the snapshot, so the next query
                // takes a fresh one.
                fragment.applyServerContacts();
                if(fragment.pendingContacts.size() > 0)
                    fragment.pendingContacts.clear();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query)
    {
        System.out.println("search query submit");
        return false;
    }
}
