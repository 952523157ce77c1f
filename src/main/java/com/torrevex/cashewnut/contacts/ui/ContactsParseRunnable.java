/*
 * Parses a contacts JSON reply and groups its phone and email contacts by display name into the
 * search screen's shared map and name list. Phone contacts are added before email ones, so each
 * name's list starts with its phone records. Whenever a new name appears, a refresh of the result
 * adapter is posted through runOnUiThread.
 */
package com.torrevex.cashewnut.contacts.ui;

import com.torrevex.cashewnut.contacts.json.ContactJsonParser;
import com.torrevex.cashewnut.contacts.model.ContactRecord;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class ContactsParseRunnable implements Runnable {

    final SingleContactSearch.SearchTask task;
    final String json;

    ContactsParseRunnable(SingleContactSearch.SearchTask task, String json) {
        this.task = task;
        this.json = json;
    }

    @Override
    public final void run() {
        try {
            System.out.println("ttt --------------------------");
            // If the reply or its contacts object can't be read, the JSONException ends the run
            // before the clear below, so the previous grouping stays.
            JSONObject rootNode = new JSONObject(json).getJSONObject("contacts");
            Map<String, ContactRecord> emailContacts = ContactJsonParser
                    .parseEmailContacts(rootNode);

            Map<String, ContactRecord> phoneNodes = ContactJsonParser
                    .parsePhoneContacts(rootNode, emailContacts);

            task.search.contactsByName.clear();

            if (phoneNodes != null) {

                for (Map.Entry<String, ContactRecord> entry : phoneNodes
                        .entrySet()) {

                    // Each entry is guarded on its own, so one bad record is printed and skipped
                    // while the rest are still grouped.
                    try {

                        ContactRecord dto = entry.getValue();

                        // A name seen for the first time gets an empty list and one entry in
                        // displayNames, so a shared name is listed once; two phone records named
                        // Ann give one name with a two-item list.
                        if (task.search.contactsByName.get(dto.displayName) == null) {
                            task.search.contactsByName.put(dto.displayName,
                                    new ArrayList<ContactRecord>());
                            task.search.displayNames.add(dto.displayName);
                            task.search.runOnUiThread(new NotifyDataChangedRunnable(this));
                        }

                        task.search.contactsByName.get(dto.displayName).add(dto);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (emailContacts != null) {

                for (Map.Entry<String, ContactRecord> entry : emailContacts
                        .entrySet()) {

                    try {

                        ContactRecord dto = entry.getValue();

                        if (task.search.contactsByName.get(dto.displayName) == null) {
                            task.search.contactsByName.put(dto.displayName,
                                    new ArrayList<ContactRecord>());
                            task.search.displayNames.add(dto.displayName);
                            task.search.runOnUiThread(new NotifyDataChangedAltRunnable(this));
                        }

                        task.search.contactsByName.get(dto.displayName).add(dto);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
