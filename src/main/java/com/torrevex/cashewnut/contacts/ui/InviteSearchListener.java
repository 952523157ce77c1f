package com.torrevex.cashewnut.contacts.ui;

import android.support.v7.widget.SearchView;

import com.torrevex.cashewnut.contacts.model.ContactItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Filters the invite list by name or digits as the query changes; allContacts keeps the full list
 * while a query is active.
 */
final class InviteSearchListener implements SearchView.OnQueryTextListener {
    final InvitePhoneFragment fragment;
    
    InviteSearchListener(InvitePhoneFragment inviteContactsFragment) {
    	fragment= inviteContactsFragment;
    }

    @Override
    public final boolean onQueryTextChange(String newText)
    {
        try
        {
        	if(newText.length() > 0)
            {
                // adapter.items is the same list as contacts, so without this copy the first clear
                // would lose every row.
                if(fragment.allContacts.size() == 0)
                {
                    fragment.allContacts.addAll(fragment.contacts);
                }
                InvitePhoneFragment.ContactAdapter contactAdapter = fragment.adapter;
                ArrayList<ContactItem> source = fragment.allContacts;
                if(source != null)
                {
                    try
                    {
                        String query = newText.toLowerCase(Locale.getDefault());
                        // A whitespace-only query shows every snapshotted contact.
                        if(query.trim().length() > 0)
                        {
                            contactAdapter.items.clear();
                            for(ContactItem item : source)
                            {
                                String name = item.name;
                                String number = item.number;
                                // Case-insensitive substring match: "555" matches the number
                                // "15551234567".
                                if(!name.toLowerCase(Locale.getDefault()).contains(query)
                                        && !number.toLowerCase(Locale.getDefault()).contains(query))
                                    continue;
                                contactAdapter.items.add(item);
                            }
                        } else
                        {
                            contactAdapter.items.clear();
                            contactAdapter.items.addAll(source);
                        }
                        contactAdapter.notifyDataSetChanged();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                fragment.adapter.notifyDataSetChanged();
            } else
            {
                // An empty query rebuilds contacts from the cache, then drops the snapshot so the
                // next query takes a fresh one.
                fragment.loadCachedContacts();
                if(fragment.allContacts.size() > 0)
                    fragment.allContacts.clear();
            }
            
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        
        // false leaves SearchView's default handling in place.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String s) {
        System.out.println("search query submit");
        return false;
    }

}
