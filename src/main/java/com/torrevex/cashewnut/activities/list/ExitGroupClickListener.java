/*
 * Starts leaving a group when the exit control is clicked. Without a network it shows a notice and
 * stops; otherwise it wraps the activity's own username in a one-item contact list. Admins pass
 * that list straight to makeMembers, while other users get a yes/no prompt handled by
 * ExitGroupConfirmListener and ExitGroupCancelListener.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.AlertDialog;
import android.view.View;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;

import net.torrevex.aqua.life.R;

final class ExitGroupClickListener implements View.OnClickListener {
    final GroupProfileActivity activity;

    ExitGroupClickListener(GroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            if (!CashewnutApplication.checkNetworkConnected()) {
                CashewnutApplication.showCenterToast(this.activity.getApplicationContext(), this.activity.getString(R.string.sender_network_unavailable));
            } else {
                Contact contact = new Contact();
                contact.cashewId = this.activity.username;
                // The list holds only the current user, so whichever path runs acts on that single
                // id.
                ArrayList<Contact> members = new ArrayList<>();
                members.add(contact);
                // Admins skip the confirmation prompt.
                if (this.activity.isAdminUser) {
                    this.activity.makeMembers(members);
                } else {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                        builder.setTitle(R.string.exit_group);
                        builder.setMessage(R.string.want_to_exit_from_group);
                        builder.setPositiveButton(R.string.yes, new ExitGroupConfirmListener(this.activity, members));
                        builder.setNegativeButton(R.string.No, new ExitGroupCancelListener(this.activity));
                        builder.create().show();
                    } catch (Exception dialogException) {
                        Logger.log(GroupProfileActivity.TAG + dialogException.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(GroupProfileActivity.TAG + e.getMessage());
        }
    }
}
