/*
 * Shows suggested contacts, each with an add button or a sent label chosen by its state, and sends
 * invites for a chosen suggestion. getView binds each row and attaches a SuggestionInviteListener,
 * which calls both static send methods with the suggestion's label as the request id. Each send
 * method reads the records stored under that id, skips the user's own id, builds one request per
 * record through OutboundManager and hands it to saveInvite. The user's id is cached by the
 * constructor, so an adapter must exist before invites are sent.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.contacts.ContactSyncInfo;
import com.torrevex.cashewnut.contacts.db.ContactDatabase;
import com.torrevex.cashewnut.contacts.db.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.db.EmailIdMapper;
import com.torrevex.cashewnut.contacts.model.ContactRecord;
import com.torrevex.cashewnut.contacts.model.ContactRequest;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.util.BitmapRotator;

import java.util.ArrayList;
import java.util.Vector;

import net.torrevex.aqua.life.R;

/**
 * Lists suggested contacts that can be added
 */
public final class ContactSuggestionAdapter extends ArrayAdapter<ContactSyncInfo> {

    /**
     * Row views are cached on the row's tag so recycled rows skip the name and image lookups; the
     * button and label fields are looked up again on every bind.
     */
    public static final class ViewHolder {

        public TextView name;
        public Button inviteButton;
        public TextView requestSent;
        ImageView image;

    }

    /**
     * The signed-in account's id, shared by every instance and the static send methods; it starts
     * empty, only the constructor fills it, and records carrying this id are skipped when
     * inviting.
     */
    private static String ownCashewId = "";

    private ArrayList<ContactSyncInfo> contacts = null;

    private LayoutInflater inflater;

    Context context;

    public InviteContactsFragment helper = new InviteContactsFragment();

    public ContactSuggestionAdapter(Context context, ArrayList<ContactSyncInfo> contacts) {
        super(context, R.layout.suggestion_item, contacts);

        this.context = context;
        this.contacts = contacts;
        inflater = LayoutInflater.from(context);

        // Filled once: later adapters reuse the cached id unless it is still null or blank.
        if (ownCashewId == null || ownCashewId.trim().equals("")) {

            ownCashewId = AccountStore.getInstance().getCurrentAccount().cashewId;
        }
    }

    /**
     * Loads every record stored under the request id and saves one invite per record that is not
     * the user's own; it always returns null, and any exception stops the loop and is printed and
     * swallowed.
     */
    static ContactRequest sendInvitesForQuery(String requestId) {

        try {
            ContactDatabase ea = ContactDatabase.getInstance();
            Vector<ContactRecord> emails = ea.findByContactRequestId(requestId);

            if (emails != null && emails.size() > 0) {

                for (int i = 0; i < emails.size(); i++) {

                    ContactRecord em = emails.get(i);
                    String eid = em.cashewId;
                    String email = em.email;
                    String displayName = em.displayName;

                    if (!eid.equals(ownCashewId)) {

                        ContactRequest request = OutboundManager.getInstance().buildContact(ownCashewId,
                                eid, email, displayName, true);

                        System.out.println("msg count=" + i);
                        saveInvite(request);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Does nothing when there is no network; otherwise the request is inserted, and only a
     * non-negative insert result, cast to int, is passed with the request to OutboundManager.
     */
    public static void saveInvite(ContactRequest requestMsg) {

        if (CashewnutApplication.checkNetworkConnected()) {

            try {

                ContactMessageMapper ea = ContactMessageMapper.getInstance();
                int answer = (int) ea.insertMessage(requestMsg);

                if (answer >= 0) {
                    OutboundManager.getInstance().saveContact(requestMsg, answer);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same flow as sendInvitesForQuery, but records come from a raw query on table_email_id and
     * buildContact gets false instead of true; sqlEscapeString quotes and escapes the id, so a'b
     * becomes 'a''b' in the query.
     */
    static ContactRequest sendInvitesForRequest(String requestId) {

        try {

            ContactRequest contactRequest = new ContactRequest();
            EmailIdMapper mapper = EmailIdMapper.getInstance();

            String query = "select * from  table_email_id  where contact_request_id  =  "
                    + DatabaseUtils.sqlEscapeString(requestId);
            Vector<ContactRecord> emails = mapper.queryEmails(query);

            if (emails.size() > 0) {

                for (int i = 0; i < emails.size(); i++) {

                    ContactRecord em = emails.get(i);
                    String eid = em.cashewId;
                    String phone = em.email;
                    String displayName = em.displayName;

                    if (!eid.equals(ownCashewId)) {

                        ContactRequest request = OutboundManager.getInstance().buildContact(ownCashewId,
                                eid, phone, displayName, false);

                        System.out.println("msg count=" + i);
                        saveInvite(request);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        ContactSyncInfo contact = getItem(position);
        View vi = convertView;

        // A null convertView means no row can be recycled, so a new one is inflated and its holder
        // stored as the tag.
        if (convertView == null) {

            holder = new ViewHolder();
            vi = inflater.inflate(R.layout.suggestion_item, null);

            holder.name = (TextView) vi.findViewById(R.id.contact_names);
            holder.image = (ImageView) vi.findViewById(R.id.contact_image);

            vi.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.inviteButton = (Button) vi.findViewById(R.id.inviteButton);
        holder.requestSent = (TextView) vi.findViewById(R.id.requestedSent);
        // The position tag is set on every bind because a recycled button may still carry an
        // earlier row's position.
        holder.inviteButton.setTag(position);
        holder.inviteButton.setClickable(true);

        if (contact != null) {
            holder.name.setText(contact.id);
            Bitmap bmp = BitmapRotator.getBitmapForName(contact.id);
            holder.image.setImageBitmap(bmp);


            // State -1 shows the add button and state 0 shows the sent label; any other state
            // leaves whatever a recycled row last showed.
            if (contact.state == -1) {
                try {
                    holder.inviteButton.setText(context.getString(R.string.add_friend));
                    holder.inviteButton.setVisibility(View.VISIBLE);
                    holder.inviteButton.setEnabled(true);
                    holder.requestSent.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if (contact.state == 0) {

                try {
                    holder.inviteButton.setEnabled(false);
                    holder.inviteButton.setVisibility(View.GONE);
                    holder.requestSent.setVisibility(View.VISIBLE);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        }

        /*****
         * Set a listener for the invite button.
         *****/

        final TextView requestSent = holder.requestSent;
        final Button inviteButton = holder.inviteButton;
        // A new listener is attached on each bind with this row's contact, so a click acts on the
        // suggestion bound now, not on the one the row first showed.
        inviteButton.setOnClickListener(new SuggestionInviteListener(this, inviteButton,
                requestSent, contact));

        return vi;
    }

}
