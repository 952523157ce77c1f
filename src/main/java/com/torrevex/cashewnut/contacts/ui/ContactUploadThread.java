package com.torrevex.cashewnut.contacts.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.provider.ContactsContract;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.ContactReader;
import com.torrevex.cashewnut.contacts.db.InviteFriendsMapper;
import com.torrevex.cashewnut.contacts.json.ContactJsonParser;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.AccountApi;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reads device contacts off the UI thread, sends them to the contact sync call and stores any
 * non-empty reply.
 */
final class ContactUploadThread extends Thread {
    final InviteFriendsTabs tabs;
    
    ContactUploadThread(InviteFriendsTabs inviteFriendsTabs) {
        tabs = inviteFriendsTabs;
    }

        @SuppressLint("NewApi")
        @Override
        public final void run() {
        	
        	try
            {
        		new ContactReader();
                ContentResolver contentResolver = CashewnutApplication.application.getContentResolver();
                
                // Each reader gets its own query on the contacts table; one feeds phone numbers,
                // the other emails.
                HashMap<String, String> emailContacts = ContactReader.readEmailContacts(contentResolver, contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null));

                JSONObject contactJson = ContactJsonParser.buildContactsJson(ContactReader.readPhoneNumbers(contentResolver, contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)), emailContacts);
                AccountManager.init();
                UserProfile accountProfile = AccountManager.getUserProfile();
                String cashewId = accountProfile.cashewId;
                String accountToken = accountProfile.token;
                AccountApi.init();

                String contactResponse = AccountApi.syncContacts(cashewId, accountToken, contactJson);
                // An empty reply skips syncInviteFriends.
                if(!contactResponse.equals(""))
                {
                    InviteFriendsMapper.getInstance();
                    InviteFriendsMapper.syncInviteFriends(contactResponse);
                }
            }
            catch(Exception ex)
            {
                // Any failure ends the thread quietly; nothing is reported back to the tabs
                // screen.
                ex.printStackTrace();
            }  
    }

}
