/*
 * Rebuilds GroupProfileActivity's member list and member controls from a GroupInfo. It resets the
 * activity's role flags, decides whether the user is owner or admin, turns each group.members
 * entry into a Contact with a role label, sorts them through a TreeSet and binds a fresh
 * GroupProfileAdapter. It then sets the not-a-member layout, exit button, feature-4 switch,
 * context menu and Add menu item from those flags and the group status. Every step writes straight
 * into the activity's fields and views, so it must run on the UI thread; any exception ends the
 * refresh with a log entry.
 */
package com.torrevex.cashewnut.activities.list;

import android.view.MenuItem;
import android.view.View;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.adapter.GroupProfileAdapter;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.util.Logger;

import java.util.Set;
import java.util.TreeSet;

import net.torrevex.aqua.life.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GroupMembersRefresher implements Runnable {
    final GroupProfileActivity activity;
    final GroupInfo group;

    GroupMembersRefresher(GroupProfileActivity activity, GroupInfo group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public final void run() {
        try {
            // Flags and members are cleared first so nothing from an earlier refresh carries over;
            // the context menu is unregistered here and registered again below only for admins of
            // an active group.
            activity.canManageMembers = false;
            activity.isCreatorAdmin = false;
            activity.isAdminUser = false;
            activity.members.clear();
            activity.unregisterForContextMenu(activity.memberList);
            // Ownership needs the trimmed ownerId to equal the username exactly; admin status,
            // checked only with AppConfig.featureEnabled, is true when the username occurs
            // anywhere in the admins array's JSON text.
            if (group.ownerId != null && group.ownerId.trim().equals(activity.username)) {
                activity.isCreatorAdmin = true;
            } else if (AppConfig.featureEnabled && group.admins != null && group.admins.toString().contains(activity.username)) {
                activity.isAdminUser = true;
            }
            try {
                // Entries are either plain ID strings or objects with cashew_id and status; a null
                // members array fails here and is caught by the outer handler.
                JSONArray memberArray = group.members;
                for (int i = 0; i < memberArray.length(); i++) {
                    if (memberArray.get(i) instanceof String) {
                        Contact contact = new Contact();
                        contact.cashewId = memberArray.getString(i);
                        // The owner is labelled Main Admin with roleType 1. With the feature on, a
                        // case-insensitive match in admins gives Admin and roleType 2, and a
                        // non-admin's label, role and status stay unset; with the feature off
                        // every non-owner gets a blank label and roleType 3.
                        if (group.ownerId != null && group.ownerId.trim().equals(memberArray.getString(i))) {
                            contact.roleLabel = "(Main Admin)";
                            contact.roleType = 1;
                            contact.statusText = activity.getString(R.string.group_available);
                        } else if (AppConfig.featureEnabled) {
                            JSONArray adminArray = group.admins;
                            if (adminArray != null) {
                                for (int j = 0; j < adminArray.length(); j++) {
                                    if (adminArray.getString(j).equalsIgnoreCase(memberArray.getString(i))) {
                                        contact.roleLabel = "(Admin)";
                                        contact.roleType = 2;
                                        contact.statusText = activity.getString(R.string.group_available);
                                    }
                                }
                            }
                        } else {
                            contact.roleLabel = "  ";
                            contact.roleType = 3;
                        }
                        // canManageMembers becomes true when this entry is the user, or when the
                        // user is the owner and any member is processed.
                        if (activity.username.trim().equals(memberArray.getString(i)) || activity.username.equals(group.ownerId)) {
                            activity.canManageMembers = true;
                        }
                        activity.members.add(contact);
                    } else {
                        JSONObject jsonObject = memberArray.getJSONObject(i);
                        String cashewId;
                        if (jsonObject.has("cashew_id")) {
                            cashewId = jsonObject.getString("cashew_id");
                        } else {
                            cashewId = null;
                        }
                        String statusLabel;
                        int status;
                        if (jsonObject.has("status")) {
                            // Status comes as a string and is parsed; a non-numeric value throws
                            // NumberFormatException, which bypasses the JSONException handler and
                            // ends the whole refresh in the outer catch.
                            status = Integer.parseInt(jsonObject.getString("status"));
                            statusLabel = GroupProfileActivity.getStatusLabel(activity, status);
                        } else {
                            status = 0;
                            statusLabel = null;
                        }
                        // Object entries without a positive status are left out; for example,
                        // status "0" or a missing status key produces no Contact.
                        if (status > 0) {
                            Contact contact = new Contact();
                            contact.cashewId = cashewId;
                            contact.statusText = statusLabel;
                            if (group.ownerId != null && group.ownerId.trim().equals(cashewId)) {
                                contact.roleLabel = "(Main Admin)";
                                contact.roleType = 1;
                                contact.statusText = statusLabel;
                            } else if (AppConfig.featureEnabled) {
                                JSONArray adminArray = group.admins;
                                if (adminArray != null) {
                                    for (int j = 0; j < adminArray.length(); j++) {
                                        if (adminArray.getString(j).equalsIgnoreCase(cashewId)) {
                                            contact.roleLabel = "(Admin)";
                                            contact.roleType = 2;
                                            contact.statusText = statusLabel;
                                        }
                                    }
                                }
                            } else {
                                contact.roleLabel = "  ";
                                contact.roleType = 3;
                                contact.statusText = statusLabel;
                            }
                            if (activity.username.trim().equals(cashewId) || activity.username.equals(group.ownerId)) {
                                activity.canManageMembers = true;
                            }
                            // The user's own row shows the group's status in place of the
                            // per-member label.
                            if (activity.username.trim().equals(cashewId)) {
                                contact.statusText = group.status;
                            }
                            activity.members.add(contact);
                        }
                    }
                }
                // The TreeSet orders members by SameUserComparator and keeps only one of any
                // members it compares as equal; the sorted result then replaces the list contents.
                Set sortedMembers = new TreeSet(new SameUserComparator(activity));
                sortedMembers.addAll(activity.members);
                activity.members.clear();
                activity.members.addAll(sortedMembers);
                activity.adapter = new GroupProfileAdapter(CashewnutActivity.appContext, activity.members, activity.isGroupFeatureEnabled());
                activity.memberList.setAdapter(activity.adapter);
                activity.adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Logger.log(CashewnutActivity.TAG + e.getMessage());
            }
            GroupProfileActivity.updateNameView(activity, group);
            if (activity.canManageMembers) {
                // The group counts as active when its status is null, empty or equals the
                // group_available string ignoring case. In an active group the creator loses the
                // exit button and, with the feature on, sees the feature-4 layout, while other
                // members see the exit button labelled change-to-member for admins or exit-group
                // otherwise. An inactive group hides all three views; a non-member sees only the
                // not-a-member layout.
                if (activity.group.status == null || activity.group.status.equalsIgnoreCase("") || activity.group.status.equalsIgnoreCase(activity.getString(R.string.group_available))) {
                    activity.notGroupMemberLayout.setVisibility(View.GONE);
                    if (activity.isCreatorAdmin) {
                        activity.exitButton.setVisibility(View.GONE);
                        if (AppConfig.featureEnabled) {
                            activity.features4Layout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        activity.features4Layout.setVisibility(View.GONE);
                        if (activity.isAdminUser) {
                            activity.exitButton.setText(activity.getString(R.string.change_to_member));
                        } else {
                            activity.exitButton.setText(activity.getString(R.string.exit_group));
                        }
                        activity.exitButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    activity.notGroupMemberLayout.setVisibility(View.GONE);
                    activity.features4Layout.setVisibility(View.GONE);
                    activity.exitButton.setVisibility(View.GONE);
                }
            } else {
                activity.notGroupMemberLayout.setVisibility(View.VISIBLE);
                activity.features4Layout.setVisibility(View.GONE);
                activity.exitButton.setVisibility(View.GONE);
            }
            if (AppConfig.featureEnabled) {
                try {
                    // The switch is checked when the features array's JSON text contains the
                    // character 4, and a new click listener replaces the old one on each refresh.
                    if (group.features != null && group.features.toString().contains("4")) {
                        activity.feature4Switch.setChecked(true);
                    } else {
                        activity.feature4Switch.setChecked(false);
                    }
                    activity.feature4Switch.setOnClickListener(new ApplyToggleClickListener(activity, group));
                } catch (Exception e) {
                    Logger.log(CashewnutActivity.TAG + e.getMessage());
                }
            }
            activity.loadProfilePicture(activity.groupId, false);
            // Long-press member management is registered only for the creator or an admin of an
            // active group.
            if ((activity.isCreatorAdmin || activity.isAdminUser) && (activity.group.status == null || activity.group.status.equalsIgnoreCase("") || activity.group.status.equalsIgnoreCase(activity.getString(R.string.group_available)))) {
                activity.registerForContextMenu(activity.memberList);
            }
            // While optionsMenu is null the Add item is not touched. Otherwise Add shows only to a
            // member of an active group who is the creator or an admin, or when the features text
            // contains 4.
            if (activity.optionsMenu != null) {
                MenuItem item = activity.optionsMenu.findItem(R.id.add);
                if (!activity.canManageMembers || (activity.group.status != null && !activity.group.status.equalsIgnoreCase("") && !activity.group.status.equalsIgnoreCase(activity.getString(R.string.group_available)))) {
                    item.setVisible(false);
                } else if (activity.isCreatorAdmin || activity.isAdminUser || (activity.group.features != null && activity.group.features.toString().contains("4"))) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            }
        } catch (Exception exception) {
            Logger.log(CashewnutActivity.TAG + exception.getMessage());
        }
    }
}
