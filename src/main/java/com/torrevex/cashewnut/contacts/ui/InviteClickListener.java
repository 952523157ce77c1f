/*
 * Handles a tap on the invite button of one search result row: it sends a contact request for
 * every record grouped under that row's name, then shows the button as sent. The row is fixed by
 * the position given when the listener was built.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.view.View;
import android.widget.Button;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.model.ContactRecord;
import com.torrevex.cashewnut.contacts.model.ContactRequest;
import com.torrevex.cashewnut.messaging.OutboundManager;

import java.util.ArrayList;

import net.torrevex.aqua.life.R;

final class InviteClickListener implements View.OnClickListener {

    final SingleContactSearch.ContactSearchAdapter adapter;
    final int position;
    final Button button;

    InviteClickListener(SingleContactSearch.ContactSearchAdapter adapter, int position,
            Button button) {
        this.adapter = adapter;
        this.position = position;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {

        // Without a network only a toast is shown; nothing is sent or changed.
        if (!CashewnutApplication.checkNetworkConnected()) {

            CashewnutApplication.showCenterToast(CashewnutApplication.application
                    .getApplicationContext(),
                    adapter.search.getString(R.string.no_interner_connection));

            return;
        }

        try {
            String name = adapter.names.get(position).toString();
            // If an exception is thrown here or in the loop, it is printed and the button keeps
            // its state, though requests already sent stay sent.
            ArrayList<ContactRecord> records = adapter.search.contactsByName.get(name);

            for (int i = 0; i < records.size(); i++) {

                ContactRecord record = records.get(i);

                ContactRequest sync = null;

                // A record with a non-blank email is sent by email with false; any other uses its
                // phone with true, so each record yields exactly one request.
                if (record.email != null && !record.email.trim().equals("")) {

                    // send email request
                    sync = OutboundManager.getInstance()
                            .buildContact(SingleContactSearch.ownCashewId, record.cashewId,
                                    record.email, record.displayName, false);

                    adapter.search.sendContactRequest(sync);
                }
                else {

                    // send phone request
                    sync = OutboundManager.getInstance()
                            .buildContact(SingleContactSearch.ownCashewId, record.cashewId,
                                    record.phone, record.displayName, true);

                    adapter.search.sendContactRequest(sync);
                }
            }

            button.setEnabled(false);
            button.setText(adapter.context.getString(R.string.req_sent));
            button.setVisibility(View.VISIBLE);

            adapter.notifyDataSetChanged();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
