/*
 * Handles the add button of a suggestion row: it switches the row to its sent look, records the
 * request and sends invites to every stored record for the suggestion's label. All of this,
 * database writes included, runs inside the click callback.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.ContactSyncInfo;
import com.torrevex.cashewnut.contacts.db.ContactRequestMapper;
import com.torrevex.cashewnut.contacts.model.ContactRecord;

import net.torrevex.aqua.life.R;

final class SuggestionInviteListener implements View.OnClickListener {

    final ContactSuggestionAdapter adapter;
    final Button button;
    final TextView statusView;
    final ContactSyncInfo contact;

    SuggestionInviteListener(ContactSuggestionAdapter adapter, Button button,
            TextView status, ContactSyncInfo contact) {

        this.adapter = adapter;
        this.button = button;
        this.statusView = status;
        this.contact = contact;
    }

    @Override
    public final void onClick(View v) {

        // Without a network only a toast is shown, and the row and stored data are left unchanged.
        if (!CashewnutApplication.checkNetworkConnected()) {

            CashewnutApplication.showCenterToast(CashewnutApplication.application
                    .getApplicationContext(),
                    adapter.context.getString(R.string.no_interner_connection));

            return;
        }

        button.setEnabled(false);
        button.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);

        String requestId = contact.label;
        // State 0 makes getView show the sent label when the row is bound again, so scrolling
        // keeps the change.
        contact.state = 0;

        // The record carries status 0 and the label in its email field, and updateRequest also
        // gets the label as its key.
        ContactRecord request = new ContactRecord();
        request.status = 0;
        request.email = requestId;

        // store the request
        ContactRequestMapper cr = ContactRequestMapper.getInstance();
        cr.updateRequest(request, requestId);

        // send to email contacts
        ContactSuggestionAdapter.sendInvitesForQuery(requestId);

        // send to phone contacts
        ContactSuggestionAdapter.sendInvitesForRequest(requestId);
    }
}
