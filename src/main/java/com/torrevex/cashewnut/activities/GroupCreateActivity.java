/*
 * Picks contacts either to create a new chat group ("status" extra 1) or to add members to an
 * existing group ("status" 2 with "group_id"). loadContacts fills uniqueContacts, which
 * GroupCreateAdapter shows. It leaves out the user's own id, the "CASHEW" entry and, when adding,
 * the current members. Check marks live in the adapter's checkedByCode map, and
 * getSelectedContacts turns them into Contact lists. The next or add_member menu item starts
 * CreateGroupTask. In the background, it either stores and sends a create request and polls until
 * a server group id appears, or sends an add-members request and polls until the member count
 * grows. For a created group it then opens ConversationViewActivity and closes this screen.
 */
package com.torrevex.cashewnut.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.adapter.GroupCreateAdapter;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.MediaUtils;
import com.torrevex.cashewnut.util.ProgressDialogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.torrevex.aqua.life.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCreateActivity extends CashewnutActivity {

    static String TAG = "GroupCreateActivity";
    ArrayList<Contact> selectedContacts;
    GroupInfo existingGroup;
    GroupCreateAdapter contactAdapter;
    /**
     * Shows the contacts that can be selected
     */
    ListView contactList;
    EditText groupNameField;
    ArrayList<Contact> allContacts = new ArrayList<Contact>();
    ArrayList<Contact> uniqueContacts = new ArrayList<Contact>();
    ArrayList<Contact> pendingContacts = new ArrayList<Contact>();
    /**
     * Set in onCreate from AccountStore. It is excluded from the contact list and placed first in
     * a new group's member array.
     */
    String ownCashewId = "";
    Activity activity;
    /**
     * Taken from the "status" extra, default 0: 1 shows the name field and the new-group menu, 2
     * hides the name field, loads existingGroup and uses the add-member menu.
     */
    private int status = 0;
    /**
     * Server group id from the "group_id" extra; add-member requests need it non-empty.
     */
    private String groupId = "";
    View dividerView;

    /**
     * Member arrays hold either plain id strings or objects with a "cashew_id" key. This returns
     * the first matching index or -1. An element that raises JSONException is logged and the scan
     * goes on. Example: ["me", {"cashew_id":"bob"}] with "bob" gives 1.
     */
    static int indexOfMember(final JSONArray arrMembers, final String toNumber) {

        int returnIndex = -1;
        for (int i = 0; i < arrMembers.length(); i++) {
            try {
                if (arrMembers.get(i) instanceof String) {
                    if (toNumber.equals(arrMembers.get(i))) {
                        returnIndex = i;
                        break;
                    }
                } else {
                    JSONObject person = arrMembers.getJSONObject(i);
                    if (person.has("cashew_id")) {
                        String personCode = person.getString("cashew_id");
                        if (toNumber.equals(personCode)) {
                            returnIndex = i;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.log(TAG + e.getMessage());
            }
        }
        return returnIndex;
    }

    /**
     * Looks up the stored group by its local reference and returns its groupId once that is
     * non-empty. Otherwise it returns null, including when a blank reference is passed or the
     * lookup throws, which is only logged.
     */
    private static String findThreadId(final String groupRefNumber) {

        String threadId = null;
        try {
            if (groupRefNumber != null && !groupRefNumber.trim().equalsIgnoreCase("")) {
                final GroupInfo eachGroupData = GroupDao.getInstance().getGroup(groupRefNumber, false);
                if (eachGroupData.groupId != null
                        && !eachGroupData.groupId.equals("")) {
                    return eachGroupData.groupId;
                }
            }
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
        return threadId;
    }

    /**
     * Runs on CreateGroupTask's background thread and blocks it while polling. It returns the
     * conversation intent, or null on an empty selection, a timeout or any exception.
     */
    private Intent buildCreateGroupIntent() {

        try {
            final ArrayList<Contact> selectedContacts = getSelectedContacts();
            String groupTitle = groupNameField.getText().toString();
            if (selectedContacts != null && selectedContacts.size() > 0) {
                JSONArray members = new JSONArray();
                // Own id goes first; indexOfMember then skips any id already present, so a contact
                // that appears twice in the selection is sent once.
                members.put(ownCashewId);

                for (int j = 0; j < selectedContacts.size(); j++) {
                    int index = indexOfMember(members, selectedContacts.get(j).cashewId);
                    if (index < 0) members.put(selectedContacts.get(j).cashewId);
                }
                final GroupInfo group = new GroupInfo();
                group.name = groupTitle;
                group.ownerId = ownCashewId;
                group.members = members;
                group.status = getString(R.string.group_available);
                group.userName = ownCashewId;
                try {
                    // The local row id from insertGroup becomes group.id, which is the reference
                    // findThreadId polls with.
                    long lastGroupId = GroupDao.getInstance().insertGroup(group);
                    group.id = (int) lastGroupId;
                    // Operation 2 is the create request; addMembers sends 5 for the same call.
                    group.action = 2;
                    OutboundManager.getInstance().sendGroup(group);
                    int timeout = 0;
                    String threadId = null;

                    // wait until the server has assigned an id to the new group
                    while (true) {
                        Thread.sleep(2000);
                        threadId = findThreadId(String.valueOf(group.id));
                        // Polling stops when an id arrives or after the ninth check. timeout runs
                        // 0 to 7 for eight continues and reaches 8 on the ninth, so at most 9
                        // sleeps of 2 s, about 18 s.
                        boolean shouldContinue = (threadId == null || threadId.equals(""))
                                && ((timeout++) < 8);
                        if (shouldContinue) continue;
                        break;
                    }

                    // On timeout nothing is returned, so onPostExecute only dismisses the progress
                    // dialog and the screen stays open.
                    if (threadId != null && !threadId.equals("")) {
                        Intent conversationViewIntent = new Intent(this,
                                ConversationViewActivity.class);
                        conversationViewIntent.putExtra("from", ownCashewId);
                        conversationViewIntent.putExtra("to", "");
                        conversationViewIntent.putExtra("threadId", threadId);
                        // Both extras carry the same server-assigned group id.
                        conversationViewIntent.putExtra("groupId", threadId);
                        return conversationViewIntent;
                    }
                } catch (Exception e) {
                    Logger.log(TAG + e.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
        return null;
    }

    /**
     * Copies remembered check states from checkedByCode onto the stored contacts so ticks survive
     * a reload. It then keeps contacts that are not the user, not "CASHEW" and, when existingGroup
     * has members, not already in it. The result is sorted by name and reduced to the first entry
     * per cashewId. The adapter already wraps uniqueContacts, so callers must notify it after a
     * reload.
     */
    final void loadContacts(final GroupInfo existingGroup) {

        try {
            uniqueContacts.clear();
            allContacts.clear();
            ArrayList<Contact> storedContacts = ContactStore.getInstance().getContacts();
            for (int contactCounter = 0; contactCounter < storedContacts.size(); contactCounter++) {
                Contact eachEntry = storedContacts.get(contactCounter);
                if (contactAdapter.checkedByCode.containsKey(eachEntry.cashewId)) {
                    eachEntry.selected = contactAdapter.checkedByCode.get(eachEntry.cashewId);
                }
                if (!ownCashewId.equals(eachEntry.cashewId) && !eachEntry.cashewId.equals("CASHEW")) {
                    if (existingGroup != null && existingGroup.members != null) {
                        ArrayList<Contact> groupExistContacts = new ArrayList<Contact>();
                        JSONArray group_members = existingGroup.members;
                        for (int i = 0; i < group_members.length(); i++) {
                            // A plain string member always counts as present; an object member
                            // counts only when its "status" is above 0.
                            if (group_members.get(i) instanceof String) {
                                String arrMember = group_members.getString(i);
                                if (arrMember.equals(eachEntry.cashewId)) {
                                    groupExistContacts.add(eachEntry);
                                }
                            } else {
                                JSONObject person = group_members.getJSONObject(i);
                                if (person.has("cashew_id")) {
                                    String number = person.getString("cashew_id");
                                    // A missing or non-numeric "status" throws here; the catch at
                                    // the end then abandons the load, leaving uniqueContacts
                                    // empty.
                                    int groupStatus = Integer.parseInt(person
                                            .getString("status"));
                                    if (groupStatus > 0 && number.equals(eachEntry.cashewId)) {
                                        groupExistContacts.add(eachEntry);
                                    }
                                }
                            }
                        }
                        // groupExistContacts only ever receives eachEntry, so this test means "not
                        // found among the current members".
                        if (!groupExistContacts.contains(eachEntry))
                            this.allContacts.add(eachEntry);
                    } else {
                        allContacts.add(eachEntry);
                    }
                }
            }

            Collections.sort(allContacts, new ContactNameComparator(this));
            // Set.add returns false for an id seen before, so only the first contact per id after
            // sorting is kept.
            Set<String> contactIdSet = new HashSet<String>();
            Iterator<Contact> iterator = allContacts.iterator();
            while (iterator.hasNext()) {
                Contact eachRecord = iterator.next();
                if (contactIdSet.add(eachRecord.cashewId)) {
                    uniqueContacts.add(eachRecord);
                }
            }
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;
        try {
            Intent intent = getIntent();
            if (intent != null) {
                // Missing "status" keeps the default 0.
                status = intent.getIntExtra("status", status);
                groupId = intent.getStringExtra("group_id");
            }
            setContentView(R.layout.group_create_activity);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            groupNameField = (EditText) findViewById(R.id.groupname);
            dividerView = findViewById(R.id.line);

            if (status == 1) {
                groupNameField.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
            } else if (status == 2) {
                String selectContact = getResources().getString(R.string.select_contact);
                getSupportActionBar().setTitle(selectContact);
                groupNameField.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                // existingGroup is loaded only in add mode, so only then does loadContacts filter
                // out current members.
                existingGroup = MediaUtils.loadItem(groupId);
            }
            groupNameField.setOnTouchListener(new FocusClearTouchListener(this));
            contactList = (ListView) findViewById(R.id.list);
            contactList.getDrawingCache(false);
            contactList.setScrollingCacheEnabled(false);
            contactList.setCacheColorHint(0);
            selectedContacts = new ArrayList<Contact>();
            // Both ownCashewId and contactAdapter must be set before loadContacts, which compares
            // against the one and reads checkedByCode from the other.
            ownCashewId = AccountStore.getInstance().getAccount().cashewId;
            contactAdapter = new GroupCreateAdapter(this, uniqueContacts);
            contactList.setAdapter(contactAdapter);
            loadContacts(existingGroup);
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        try {
            // The menu is chosen by status. The search item is looked up afterwards, so each
            // inflated menu needs an action_search item.
            MenuInflater menuInflater = getTimedMenuInflater();
            if (status == 1) {
                menuInflater.inflate(R.menu.newgroup_menu, menu);
            } else if (status == 2) {
                menuInflater.inflate(R.menu.addgroup_menu, menu);
            }
            final MenuItem searchItem = menu.findItem(R.id.action_search);
            SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
            MenuItemCompat.setShowAsAction(searchItem,
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            MenuItemCompat.setActionView(searchItem, searchView);
            searchView.setOnQueryTextListener(new ContactSearchQueryListener(this));
            return true;
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean isSuccess = true;
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.next:
                try {
                    // Without a network the error is shown on the UI thread and the event is
                    // reported as unhandled.
                    if (!CashewnutApplication.checkNetworkConnected()) {
                        runOnUiThread(new CreateGroupNetworkErrorRunnable(this));
                        return false;
                    }
                    final ArrayList<Contact> selectedContacts = getSelectedContacts();
                    if (selectedContacts != null && selectedContacts.size() > 0) {
                        String groupTitle = groupNameField.getText().toString();
                        // A group name is required only on the create path; the field gets an
                        // error and focus instead of starting the task.
                        if (groupTitle == null || groupTitle.trim().equals("")) {
                            groupNameField.setError(getString(R.string.error_field_required));
                            groupNameField.requestFocus();
                            isSuccess = false;
                        } else
                            new CreateGroupTask().execute(0);
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    Logger.log(TAG + e.getMessage());
                }
                break;
            case R.id.add_member:
                try {
                    ArrayList<Contact> selectedContacts = getSelectedContacts();
                    if (selectedContacts != null && selectedContacts.size() > 0) {
                        // With an empty groupId nothing happens, yet isSuccess stays true.
                        if (groupId != null && !groupId.trim().equalsIgnoreCase(""))
                            new CreateGroupTask().execute(2);
                    } else {
                        CashewnutApplication.showCenterToast(getApplicationContext(),
                                getString(R.string.please_select_atleast_one_contact));
                        isSuccess = false;
                    }
                } catch (Exception e) {
                    Logger.log(TAG + e.getMessage());
                }
                break;
            case android.R.id.home:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
        return isSuccess;
    }

    /**
     * Runs on CreateGroupTask's background thread. It needs a network, a non-empty selection, a
     * non-empty groupId and a stored group whose id is 0 or more. It sends only the selected ids,
     * without the user's own id, then polls like group creation: at most 9 checks 2 s apart, about
     * 18 s. It returns true after polling whether or not the count grew, and false on any unmet
     * condition or exception.
     */
    public final boolean addMembers() {

        try {
            if (!CashewnutApplication.checkNetworkConnected()) {
                runOnUiThread(new AddMembersNetworkErrorRunnable(this));
                return false;
            }
            ArrayList<Contact> selectedContacts = getSelectedContacts();
            if (selectedContacts != null && selectedContacts.size() > 0) {
                if (groupId != null && !groupId.trim().equalsIgnoreCase("")) {
                    int count = 0;
                    boolean flag = false;
                    final GroupInfo group = GroupDao.getInstance().getGroup(groupId, true);
                    if (group.id >= 0) {
                        // Member count before the request, the baseline for detecting that the
                        // server applied it.
                        count = group.members.length();
                        JSONArray members = new JSONArray();
                        for (int j = 0; j < selectedContacts.size(); j++) {
                            int index = indexOfMember(members, selectedContacts.get(j).cashewId);
                            if (index < 0) members.put(selectedContacts.get(j).cashewId);
                        }
                        if (members.length() > 0) {
                            final GroupInfo newGroup = new GroupInfo();
                            newGroup.id = group.id;
                            newGroup.groupId = groupId;
                            newGroup.userName = ownCashewId;
                            newGroup.members = members;
                            // Operation 5 is the add-members request.
                            newGroup.action = 5;
                            try {
                                OutboundManager.getInstance().sendGroup(newGroup);
                                int timeout = 0;
                                // wait until the stored group shows the added members
                                while (true) {
                                    Thread.sleep(2000);
                                    // Polls by the local row id, not by the server groupId.
                                    String groupRefId = "" + group.id;
                                    GroupInfo groupData = GroupDao.getInstance().getGroup(groupRefId, false);
                                    if (groupData.groupId != null
                                            && !groupData.groupId.equals("")) {
                                        int newCount = groupData.members.length();
                                        // Example: 3 members stored before and 5 after the server
                                        // applies the request, so flag is set,
                                        // GroupCreatedRunnable runs on the UI thread and the loop
                                        // ends.
                                        if (newCount > count) {
                                            flag = true;
                                        }
                                        if (flag) {
                                            runOnUiThread(new GroupCreatedRunnable(this));
                                        }
                                    }
                                    if (flag || (timeout++) >= 8) {
                                        break;
                                    }
                                }
                                return true;
                            } catch (Exception e) {
                                Logger.log(TAG + e.getMessage());
                            }
                        } else {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
        return false;
    }

    /**
     * Rebuilds the selection from checkedByCode. Checked ids are fetched from the adapter's
     * cacheManager and appended to selectedEntities, and unchecked ids are removed from it. The
     * result is the shared selectedContacts field, cleared on each call, so an earlier result is
     * overwritten. A contact can appear more than once, because selected entities are copied once
     * by the filter loop and again by addAll. Callers drop repeats through indexOfMember.
     */
    public final ArrayList<Contact> getSelectedContacts() {

        try {
            selectedContacts.clear();
            ArrayList<Contact> selectedEntities = new ArrayList<Contact>();
            if (contactAdapter.checkedByCode.size() > 0) {
                Iterator<Map.Entry<String, Boolean>> iterator = contactAdapter.checkedByCode
                        .entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Boolean> eachContact = iterator.next();
                    if (eachContact.getValue()) {
                        Contact checkedContact = contactAdapter.cacheManager
                                .getContact(eachContact.getKey());
                        // Writes the map key and flag back onto the cached Contact object.
                        checkedContact.cashewId = eachContact.getKey();
                        checkedContact.selected = eachContact.getValue();
                        contactAdapter.selectedEntities.add(checkedContact);
                    } else {
                        if (!eachContact.getValue()
                                && contactAdapter.checkedByCode.containsKey(eachContact
                                .getKey())) {
                            if (contactAdapter.selectedEntities.size() > 0) {
                                Iterator<Contact> contactIterator = contactAdapter.selectedEntities
                                        .iterator();
                                while (contactIterator.hasNext()) {
                                    Contact eachEntity = contactIterator.next();
                                    if (eachEntity.cashewId.equalsIgnoreCase(eachContact.getKey())) {
                                        contactIterator.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Iterator<Contact> selectedIterator = contactAdapter.selectedEntities.iterator();
            while (selectedIterator.hasNext()) {
                Contact eachEntity = selectedIterator.next();
                if (eachEntity.selected) {
                    selectedEntities.add(eachEntity);
                }
            }
            selectedEntities.addAll(contactAdapter.selectedEntities);
            for (int i = 0; i < selectedEntities.size(); i++) {
                Contact eachEntity = selectedEntities.get(i);
                if (eachEntity.selected) {
                    selectedContacts.add(eachEntity);
                }
            }
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
        return selectedContacts;
    }

    /**
     * Argument 0 creates a group and yields the conversation intent; argument 2 adds members and
     * yields null. onPreExecute shows the progress dialog and onPostExecute dismisses it on both
     * paths.
     */
    private final class CreateGroupTask extends AsyncTask {

        private CreateGroupTask() {

        }

        @Override
        protected final Object doInBackground(final Object[] args) {

            final Integer status = (Integer) args[0];
            Intent intent = null;
            if (status.intValue() == 0) {
                intent = buildCreateGroupIntent();
            } else if (status.intValue() == 2) {
                boolean isSuccess = addMembers();
                if (isSuccess) {
                    // The add path sets the result and finishes directly from the background
                    // thread.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
            return intent;
        }

        @Override
        protected final void onPostExecute(final Object result) {

            Intent intent = (Intent) result;
            super.onPostExecute(intent);
            ProgressDialogHelper.dismissProgress();
            if (intent != null) {
                try {
                    // The intent is started through the static appContext; when that is null
                    // nothing opens and this screen stays.
                    if (CashewnutActivity.appContext != null) {
                        CashewnutActivity.appContext.startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    Logger.log(TAG + e.getMessage());
                }
            }
        }

        @Override
        protected final void onPreExecute() {

            ProgressDialogHelper.showProgress(activity);
        }
    }
}
